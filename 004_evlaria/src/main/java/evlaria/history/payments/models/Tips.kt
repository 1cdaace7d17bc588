package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * The tips the driver got.
 */
data class Tips(
        @SerializedName("amount")
        val amount: Int,
        @SerializedName("total")
        val total: Float
)
