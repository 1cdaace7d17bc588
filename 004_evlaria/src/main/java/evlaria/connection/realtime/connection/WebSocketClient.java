package evlaria.connection.realtime.connection;

import androidx.annotation.Nullable;

/**
 * The owner of a {@link SocketConnectionManager}: it decides whether connecting is allowed and
 * receives the socket's lifecycle and server events.
 */
public interface WebSocketClient {
    /** Whether a connection may be made now (for example: logged in, on shift). */
    boolean isConnectionAllowed();

    /** Whether the socket url is a local (development) url whose port must be kept as given. */
    boolean isLocalUrl();

    void onConnect();

    void onDisconnect();

    void onReconnect();

    void onError(@Nullable Exception e);

    /** Any traffic from the server (an event or a broadcast). */
    void onNetworkEvent();

    void onEvent(String event, Object... arguments);

    void onKeepAlive();
}
