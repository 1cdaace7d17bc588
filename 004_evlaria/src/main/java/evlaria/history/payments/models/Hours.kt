package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the hours payment line: integer amount, float rate and total.
 */
data class Hours(
        @SerializedName("amount")
        val amount: Int,
        @SerializedName("rate")
        val rate: Float,
        @SerializedName("total")
        val total: Float
)
