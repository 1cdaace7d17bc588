package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Orders the driver brought back, and what they paid.
 */
data class ReturnedOrders(
        @SerializedName("amount")
        val amount: Int,
        @SerializedName("rate")
        val rate: Float,
        @SerializedName("total")
        val total: Float
)
