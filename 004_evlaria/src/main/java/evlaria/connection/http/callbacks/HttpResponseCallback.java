/*
 * Single-method callback that is handed a WrappedResponse through onReceive.
 */
package evlaria.connection.http.callbacks;

import evlaria.connection.http.models.WrappedResponse;

public interface HttpResponseCallback {
    void onReceive(WrappedResponse wrappedResponse);
}
