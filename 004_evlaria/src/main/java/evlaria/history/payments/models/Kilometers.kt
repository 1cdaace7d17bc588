package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the kilometers payment line; unlike the other lines, its amount is a float.
 */
data class Kilometers(
        @SerializedName("amount")
        val amount: Float,
        @SerializedName("rate")
        val rate: Float,
        @SerializedName("total")
        val total: Float
)
