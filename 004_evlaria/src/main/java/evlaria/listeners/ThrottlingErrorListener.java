package evlaria.listeners;

import androidx.annotation.NonNull;

import evlaria.connection.http.models.WrappedResponse;

/**
 * The host app's listener told when the server throttled a request of the SDK.
 */
public interface ThrottlingErrorListener {
    void handleThrottlingError(@NonNull WrappedResponse response, @NonNull String url);
}
