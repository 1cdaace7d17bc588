package evlaria.connection.http.callbacks;

/**
 * Told of the HTTP errors that end the user's session.
 */
public interface BringgHttpErrorListener {
    /** The server refused the user's credentials (HTTP 401). */
    void onHttpError401();
}
