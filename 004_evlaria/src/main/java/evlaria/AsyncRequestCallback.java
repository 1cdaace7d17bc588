package evlaria;

import androidx.annotation.Nullable;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;

/**
 * Told the outcome of each request the queue sent.
 */
public interface AsyncRequestCallback {
    void handleResponseFromAsyncRequest(@Nullable WrappedRequest wrappedRequest, @Nullable WrappedResponse wrappedResponse);
}
