/*
 * Creates OkHttp-compatible WebSocket instances backed by CustomWebSocket. Each call builds the
 * wrapper with the factory's current timeout and compression settings and starts its connection at
 * once. If the socket cannot be created, the stack trace is printed and null is returned.
 */
package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class CustomWebSocketFactory implements WebSocket.Factory {

    /**
     * Read when each socket is created, so changing it only affects sockets created afterwards.
     * The default is 20 seconds.
     */
    public boolean enableCompression = true;
    public int connectionTimeoutMillis = 20 * 1000;

    public void setEnableCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
    }

    public void setConnectionTimeout(int connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    @Override
    public WebSocket newWebSocket(@NonNull Request request, @NonNull WebSocketListener listener) {
        CustomWebSocket result = null;
        try {
            result = new CustomWebSocket(request, listener, connectionTimeoutMillis, enableCompression);
            result.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the constructor threw; otherwise the socket is already connecting
        // asynchronously.
        return result;
    }
}
