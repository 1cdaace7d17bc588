/*
 * Delivers a geocode request's outcome to its callback. A non-null success body goes to onSuccess.
 * Otherwise the manager pulls a status code, message and details out of the raw response for
 * onError.
 */
package app.driveraction.api

import evlaria.connection.http.api.GeocodeApiManager
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.models.ResponseData
import org.json.JSONObject

internal class GeocodeResponseRunnable(
        private val manager: GeocodeApiManager,
        private val successBody: JSONObject?,
        private val callback: ResponseCallback,
        private val data: ResponseData
) : Runnable {

    override fun run() {
        if (successBody != null) {
            callback.onSuccess(successBody)
        } else {
            // The status code comes from the whole response, while the message and details come
            // from its JSON content.
            val statusCode = manager.getStatusCode(data.response)
            val message = manager.getErrorMessage(data.response.jsonContent)
            val details = manager.getErrorDetails(data.response.jsonContent)
            callback.onError(statusCode, message, details)
        }
    }
}
