package evlaria.connection.http.callbacks;

import evlaria.connection.http.models.WrappedRequest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Callback from Http request executor to inform client app about connection errors
 */
public interface HttpConnectionErrorCallback {

    void onConnectionError(@NotNull IOException ioException, WrappedRequest wrappedRequest);

    /**
     * errorCode is a boxed Integer, so implementations must accept null.
     */
    boolean onHttpError(WrappedRequest wrappedRequest, int responseCode, String response, Integer errorCode);

    /**
     * Here the request arrives as a String, not as a WrappedRequest.
     */
    void onError(String wrappedRequest, String response);
}
