package evlaria.connection.realtime.connection;

/**
 * A realtime connection that can also send messages to the server.
 */
public interface RealTimeBroadcastingConnection extends RealTimeConnection {

    /**
     * Sends the given message to the server.
     *
     * @param message The message to send.
     * @param args    Arguments to send with the message.
     */
    void broadcast(String message, Object... args);
}
