package evlaria.connection.services;

import androidx.annotation.NonNull;

import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;

/**
 * Sends a request of the queue; the callback gets the response.
 */
public interface ApiServiceCallback {
    void sendRequest(@NonNull WrappedRequest request, @NonNull HttpResponseCallback httpResponseCallback);
}
