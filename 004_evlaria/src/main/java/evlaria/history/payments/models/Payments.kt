package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson model of a payment breakdown: a float total plus six nullable parts, each left null when
 * its key is absent from the JSON. Nothing here computes the total from the parts.
 */
data class Payments(
        @SerializedName("total")
        val total: Float,
        @SerializedName("deliveries")
        val deliveries: Deliveries?,
        @SerializedName("kilometers")
        val kilometers: Kilometers?,
        @SerializedName("returned_orders")
        val returnedOrders: ReturnedOrders?,
        @SerializedName("tips")
        val tips: Tips?,
        @SerializedName("hours")
        val hours: Hours?,
        @SerializedName("minutes")
        val minutes: Minutes?
)
