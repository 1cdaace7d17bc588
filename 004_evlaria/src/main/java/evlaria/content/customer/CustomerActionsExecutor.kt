/*
 * Fetches a customer on the network executor and reports the outcome on the main thread.
 */
package evlaria.content.customer

import app.callbacks.customers.CustomerRequestFailedTask
import app.callbacks.customers.CustomerResultTask
import evlaria.connection.http.api.ApiManager
import evlaria.models.Customer
import evlaria.util.Executors

/**
 * Asks the server on the network executor and answers on the main thread.
 */
class CustomerActionsExecutor(
    private val api: ApiManager,
    private val executors: Executors
) : CustomerActions {

    override fun getCustomer(customerId: Long, callback: CustomerRequestCallback) {
        executors.network().execute {
            // optJSONObject gives null when "customer" is absent or not an object, and so does a
            // null response; either case fails the request.
            val customerJson = api.getCustomer(customerId)?.optJSONObject("customer")
            val task = if (customerJson == null) {
                CustomerRequestFailedTask(callback)
            } else {
                CustomerResultTask(callback, Customer.fromJSON(customerJson))
            }
            executors.mainThread().execute(task)
        }
    }
}
