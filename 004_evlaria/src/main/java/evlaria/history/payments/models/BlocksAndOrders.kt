package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson model of order counts offered and accepted plus delivery blocks; each is null when its JSON
 * key is absent.
 */
data class BlocksAndOrders(
        @SerializedName("orders_offered")
        val ordersOffered: Int?,
        @SerializedName("orders_accepted")
        val ordersAccepted: Int?,
        @SerializedName("delivery_blocks")
        val deliveryBlocks: Int?
)
