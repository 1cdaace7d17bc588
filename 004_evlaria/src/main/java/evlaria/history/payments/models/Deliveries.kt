package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the deliveries payment line: integer amount, float rate and total.
 */
data class Deliveries(
        @SerializedName("amount")
        val amount: Int,
        @SerializedName("rate")
        val rate: Float,
        @SerializedName("total")
        val total: Float
)
