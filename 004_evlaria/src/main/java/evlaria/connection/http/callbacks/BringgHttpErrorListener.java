package evlaria.connection.http.callbacks;

/**
 * Told of the HTTP errors that end the user's session.
 */
public interface BringgHttpErrorListener {
    /** The server refused the user's credentials (HTTP 401). */
    void onHttpError401();

    /** A request did not reach the server (the SDK client marks the network as bad). */
    default void onConnectionError(java.io.IOException e, evlaria.connection.http.models.WrappedRequest wrappedRequest) {
    }
}
