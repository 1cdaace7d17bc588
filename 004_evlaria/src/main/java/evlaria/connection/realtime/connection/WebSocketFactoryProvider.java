/*
 * Gives socket.io a websocket factory chosen by the realtime config's client type, and holds one
 * shared nv-websocket-client factory for callers that need it directly; the private constructor
 * keeps the class from being instantiated.
 */
package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import evlaria.connection.realtime.RealTimeConfig;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

/**
 * Chooses the websocket implementation socket.io uses: nv-websocket-client (through
 * {@link CustomWebSocketFactory}) or OkHttp, by the realtime configuration's socket client type.
 */
public final class WebSocketFactoryProvider {
    /**
     * Created once when the class loads, and the same instance is returned to every caller of
     * getNVWebSocketFactory.
     */
    private static final com.neovisionaries.ws.client.WebSocketFactory NV_FACTORY =
            new com.neovisionaries.ws.client.WebSocketFactory();

    private WebSocketFactoryProvider() {
    }

    @NonNull
    public static com.neovisionaries.ws.client.WebSocketFactory getNVWebSocketFactory() {
        return NV_FACTORY;
    }

    @NonNull
    public static WebSocket.Factory createWebSocketFactory(@NonNull RealTimeConfig config) {
        if (config.getSocketClientType() == RealTimeConfig.SOCKET_CLIENT_DEFAULT_OKHTTP) {
            // Only the OkHttp type takes this branch, and any other value falls through to the
            // nv-websocket-client factory. A read timeout of 0 means none in OkHttp, so an idle
            // open socket is not closed while it waits for server frames.
            return new OkHttpClient.Builder()
                    .connectTimeout(config.getConnectionTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }
        CustomWebSocketFactory factory = new CustomWebSocketFactory();
        factory.setConnectionTimeout(config.getConnectionTimeoutMillis());
        // The compression setting is passed only on this path; the OkHttp branch does not read it.
        factory.setEnableCompression(config.isCompressionEnabled());
        return factory;
    }
}
