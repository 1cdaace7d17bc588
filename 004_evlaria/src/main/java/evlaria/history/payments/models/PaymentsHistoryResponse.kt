package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * The driver's earnings over one period (day, week or month).
 */
data class PaymentsHistoryResponse(
        @SerializedName("start_date")
        val startDate: String?,
        @SerializedName("end_date")
        val endDate: String?,
        @SerializedName("payments")
        val payments: Payments?,
        @SerializedName("blocks_and_orders")
        val blocksAndOrders: BlocksAndOrders?
)
