package evlaria.content.customer

/**
 * Looks up a customer of the merchant on the server.
 */
interface CustomerActions {
    fun getCustomer(customerId: Long, callback: CustomerRequestCallback)
}
