package evlaria.connection.realtime.connection;

/**
 * Lifecycle contract for a realtime server link. Connect, reconnect and disconnect are requests;
 * their results are reported asynchronously, so the state queries give the current state, not the
 * outcome of the last call.
 */
public interface RealTimeConnection {

    /**
     * Attempts to initiate the connection.
     */
    void connect();

    /**
     * Requests a reconnection.
     */
    void reconnect();

    /**
     * Attempts to disconnect from the server.
     */
    void disconnect();

    /**
     * Returns whether this client is currently in the process of connecting to server.
     *
     * @return <code>true</code> if this client is in the process of connecting to server, <code>false</code> otherwise.
     */
    boolean isConnecting();

    /**
     * Returns whether this client is currently connected to server.
     *
     * @return <code>true</code> if this client is connected to server, <code>false</code> otherwise.
     */
    boolean isConnected();

    /**
     * Sets the requested url.
     *
     * @param url - The new requested url.
     */
    void setUrl(String url);

    /**
     * Returns the requested url.
     *
     * @return The currently set url.
     */
    String getUrl();

    /**
     * Returns the current transport or null if there is no connection established.
     *
     * @return The current transport or null if there is no connection established.
     */
    String getTransport();

}
