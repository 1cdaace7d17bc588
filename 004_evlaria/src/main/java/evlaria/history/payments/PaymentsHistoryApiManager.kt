/*
 * Fetches driver payment history for a day, week or month and turns each reply into a
 * PaymentsHistoryResponse. Each getter sends a GET request for its path from PaymentsHistoryApi
 * over the connection kept by BaseApiManager. It then hands the wrapped reply to parseResponse,
 * which checks the reply and decodes it with the injected Gson. Rejected or malformed replies end
 * as null rather than as an exception.
 */
package evlaria.history.payments

import android.util.Log
import com.google.gson.Gson
import evlaria.ErrorCallback
import evlaria.connection.http.api.BaseApiManager
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.connection.http.models.WrappedResponse
import evlaria.controllers.LastLocationProvider
import evlaria.history.payments.PaymentsHistoryApi.Companion.PAYMENTS_HISTORY_DAILY_PATH
import evlaria.history.payments.PaymentsHistoryApi.Companion.PAYMENTS_HISTORY_MONTHLY_PATH
import evlaria.history.payments.PaymentsHistoryApi.Companion.PAYMENTS_HISTORY_WEEKLY_PATH
import evlaria.history.payments.models.PaymentsHistoryResponse
import evlaria.util.annotations.Mockable

@Mockable
open class PaymentsHistoryApiManager(
        connection: HttpConnectionManager,
        locationProvider: LastLocationProvider,
        errorCallback: ErrorCallback,
        private val gson: Gson,
):
        BaseApiManager(connection, locationProvider, errorCallback),
        PaymentsHistoryApi {

    override fun getDailyPaymentsHistory(): PaymentsHistoryResponse? {
        val response = connection.sendAPIGetRequest(PAYMENTS_HISTORY_DAILY_PATH, 0L)

        return parseResponse(response)
    }

    override fun getWeeklyPaymentsHistory(): PaymentsHistoryResponse? {
        val response = connection.sendAPIGetRequest(PAYMENTS_HISTORY_WEEKLY_PATH, 0L)

        return parseResponse(response)
    }

    override fun getMonthlyPaymentsHistory(): PaymentsHistoryResponse? {
        val response = connection.sendAPIGetRequest(PAYMENTS_HISTORY_MONTHLY_PATH, 0L)

        return parseResponse(response)
    }

    /**
     * Parses the response, creating a [PaymentsHistoryResponse] instance.
     */
    fun parseResponse(response: WrappedResponse?): PaymentsHistoryResponse? {
        // Nothing is parsed, and null comes back, unless the reply exists, reports success through
        // its own flag and also passes isSuccessResponse on its JSON body.
        return if (response != null && response.success() && isSuccessResponse(response.jsonContent)) {
            try {
                // Only the "result" object of the body is mapped; any exception thrown while
                // reading or mapping it is logged under TAG and becomes null.
                gson.fromJson(
                        response.jsonContent.optJSONObject("result").toString(),
                        PaymentsHistoryResponse::class.java
                )
            } catch (e: Exception) {
                Log.e(TAG, "handleResponse error: invalid json response", e)
                null
            }
        } else {
            null
        }
    }

    companion object {
        const val TAG = "PaymentsHistoryApi"
    }
}
