/*
 * Receives a wrapped request together with a flag telling whether it is allowed.
 */
package evlaria.connection.services;

import evlaria.connection.http.models.WrappedRequest;

public interface RequestAllowedCallback {

    void requestAllowed(WrappedRequest request, boolean allowed);
}
