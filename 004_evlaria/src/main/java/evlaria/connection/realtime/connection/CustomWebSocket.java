/*
 * Adapts an nv-websocket-client socket to OkHttp's WebSocket interface, so that code which accepts
 * an OkHttp WebSocket.Factory can run over that library. The constructor builds the socket with
 * the given timeout, copies every request header into the handshake and can request compression.
 * connect() must then be called to start the asynchronous handshake. A listener from
 * createListener turns the library's callbacks into calls on the OkHttp WebSocketListener, passing
 * this wrapper and a synthetic 200 response wherever OkHttp expects a Response. The socket field
 * is read by send and close and replaced by the connect callback.
 */
package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class CustomWebSocket implements WebSocket {

    /**
     * Library socket that every send and close call goes through; onConnected swaps in the
     * instance it reports.
     */
    public com.neovisionaries.ws.client.WebSocket socket;
    /**
     * Kept so request() and the synthetic responses can return the request this socket was created
     * for.
     */
    public Request originalRequest;

    public CustomWebSocket(Request request, WebSocketListener listener, int connectionTimeoutMillis,
            boolean enableCompression) throws IOException {
        originalRequest = request;
        // The timeout is set on the factory before createSocket, so it applies to the socket built
        // from the request's URI.
        socket = WebSocketFactoryProvider.getNVWebSocketFactory()
                .setConnectionTimeout(connectionTimeoutMillis).createSocket(request.url().uri());
        // Registered before connect() can be called, so no connection event is missed.
        socket.addListener(createListener(listener));
        // the transport's headers (credentials, cookies) go with the handshake
        for (String name : request.headers().names()) {
            // A header with several values is added once per value rather than joined.
            for (String value : request.headers(name)) socket.addHeader(name, value);
        }
        if (enableCompression) {
            // Only asks the server for the extension in the handshake; the server may still
            // decline it.
            socket.addExtension("permessage-deflate");
        }
    }

    /**
     * The status, message and protocol are fixed; they never come from the real handshake. Open,
     * error and connect-error callbacks all report this same 200 OK.
     */
    public static Response.Builder createResponseBuilder(CustomWebSocket webSocket) {
        return new Response.Builder()
                .request(webSocket.request())
                .protocol(Protocol.HTTP_1_1)
                .message("OK")
                .code(200);
    }

    public void connect() {
        // Returns at once; the outcome reaches the OkHttp listener through onConnected,
        // onConnectError or onError.
        socket.connectAsynchronously();
    }

    @Override
    public @NonNull
    Request request() {
        return originalRequest;
    }

    @Override
    public long queueSize() {
        // Always zero, because this wrapper does not track how many bytes are waiting to be sent.
        return 0L;
    }

    @Override
    public boolean send(@NonNull String text) {
        socket.sendText(text);
        // Always reports success; the frame is handed to the library's sender rather than checked.
        return true;
    }

    @Override
    public boolean send(@NonNull ByteString bytes) {
        socket.sendBinary(bytes.toByteArray());
        return true;
    }

    @Override
    public boolean close(int code, String reason) {
        // Nothing is sent and false is returned when the socket is not open.
        if (socket.isOpen()) {
            if (!socket.isAutoFlush()) {
                // With auto-flush off, queued frames would otherwise stay behind, so they are
                // pushed out before the close frame.
                socket.flush();
            }
            socket.disconnect(code, reason);
            return true;
        }
        return false;
    }

    @Override
    public void cancel() {
        if (socket.isOpen()) {
            // Closes without a caller-chosen code or reason, and does nothing when the socket is
            // not open.
            socket.disconnect();
        }
    }

    public final com.neovisionaries.ws.client.WebSocketListener createListener(final WebSocketListener listener) {
        return new WebSocketAdapter() {

            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket nvWebSocket,
                    Map<String, List<String>> headers) {
                socket = nvWebSocket;

                Response.Builder builder = createResponseBuilder(CustomWebSocket.this);

                // Each header's first value becomes a header on the synthetic response, so the
                // listener's onOpen sees the real response headers. A header sent twice, such as
                // two Set-Cookie lines, shows up only once.
                if (headers != null) {
                    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                        String key = entry.getKey();
                        List<String> values = entry.getValue();
                        builder.addHeader(key, values.get(0));
                    }
                }

                listener.onOpen(CustomWebSocket.this, builder.build());
            }

            @Override
            public void onBinaryMessage(com.neovisionaries.ws.client.WebSocket websocket, byte[] binary) {
                if (binary != null) {
                    // The whole array becomes one ByteString, from offset 0 to its length.
                    listener.onMessage(CustomWebSocket.this, ByteString.of(binary, 0, binary.length));
                }
            }

            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) {
                if (text != null) {
                    listener.onMessage(CustomWebSocket.this, text);
                }
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket,
                    WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                    boolean closedByServer) {
                BringgLog.info(CustomWebSocket.class.getSimpleName(), "onDisconnected() called with: closedByServer = [" + closedByServer + "]");
                // A connection lost without the server's close frame closes as abnormal (1006).
                listener.onClosed(CustomWebSocket.this, serverCloseFrame == null ? 1006 : serverCloseFrame.getCloseCode(),
                        serverCloseFrame == null ? "" : serverCloseFrame.getCloseReason());
            }

            @Override
            public void onError(com.neovisionaries.ws.client.WebSocket websocket,
                    WebSocketException cause) {
                String msg = "onError: " + describeException(cause);
                BringgLog.error(CustomWebSocket.class.getSimpleName(), msg);
                // Errors after the connection is up are reported as failures with the same
                // synthetic 200 response.
                listener.onFailure(CustomWebSocket.this, cause, createResponseBuilder(CustomWebSocket.this).build());
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket,
                    WebSocketException cause) {
                String msg = "onConnectError: " + describeException(cause);
                BringgLog.error(CustomWebSocket.class.getSimpleName(), msg);
                // Handshake failures take the same path as other errors, so the OkHttp listener
                // cannot tell them apart by the response.
                listener.onFailure(CustomWebSocket.this, cause, createResponseBuilder(CustomWebSocket.this).build());
            }

            @Override
            public void onStateChanged(com.neovisionaries.ws.client.WebSocket websocket,
                    WebSocketState newState) {
                if (newState == WebSocketState.CLOSING) {
                    // The state change carries no close code or reason, so -1 and null are passed;
                    // the real code arrives later through onClosed.
                    listener.onClosing(CustomWebSocket.this, -1, null);
                }
            }

            @NonNull
            public final String describeException(@Nullable WebSocketException exception) {
                // Gives "null" when there is no exception; otherwise the library's error kind
                // followed by the full stack trace.
                return exception != null ? "WebSocketException(error=" + exception.getError() + ", exception="
                        + Utils.stackTraceToString(exception) : "null";
            }
        };
    }
}
