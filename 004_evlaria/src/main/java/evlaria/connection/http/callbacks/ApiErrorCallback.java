/*
 * Callback for API failures and access-denied cases, each receiving the ResponseData involved.
 */
package evlaria.connection.http.callbacks;

import evlaria.models.ResponseData;

public interface ApiErrorCallback {
    void onApiError(ResponseData responseData);

    void onAccessNotAllowed(ResponseData responseData);
}
