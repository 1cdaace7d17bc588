/*
 * Told on the main thread whether a customer request succeeded.
 */
package evlaria.content.customer

import evlaria.models.Customer

interface CustomerRequestCallback {
    fun onCustomerResult(customer: Customer)
    fun onCustomerRequestFailed()
}
