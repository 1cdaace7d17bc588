package evlaria.connection.realtime.connection;

import androidx.annotation.Nullable;

import io.socket.engineio.client.Transport;

/**
 * Callback interface for receiving the {@link SocketConnectionManager}'s messages.
 */
public interface IOCallback {

    /**
     * Callback invoked when the connection to the server is established.
     */
    void onConnect();

    /**
     * Callback invoked when the {@link SocketConnectionManager} connection is disconnected.
     */
    void onDisconnect();

    /**
     * Callback invoked when the {@link SocketConnectionManager} reconnects to the server.
     */
    void onReconnect();

    /**
     * Callback invoked when the {@link SocketConnectionManager} fails to reconnect to the server.
     *
     * @param e if not null, describes the error which caused the reconnection to fail.
     */
    void onReconnectFailed(@Nullable Exception e);

    /**
     * Callback invoked when a transport is active.
     *
     * @param transport The current transport.
     */
    void onTransport(Transport transport);

    /**
     * Callback invoked when the server sends an event.
     *
     * @param event     A String describing the event.
     * @param arguments Arguments of the event.
     */
    void on(String event, Object... arguments);

    /**
     * Notifies the callback about pong messages.
     */
    void onKeepAlive();

}
