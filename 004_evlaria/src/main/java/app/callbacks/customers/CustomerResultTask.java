/*
 * Runnable that delivers the given Customer to the callback through onCustomerResult when run, so
 * the delivery can happen on whichever thread executes it.
 */
package app.callbacks.customers;

import evlaria.content.customer.CustomerRequestCallback;
import evlaria.models.Customer;

public final class CustomerResultTask implements Runnable {
    public final CustomerRequestCallback callback;
    public final Customer customer;

    public CustomerResultTask(CustomerRequestCallback customerRequestCallback, Customer customer) {
        this.callback = customerRequestCallback;
        this.customer = customer;
    }

    @Override
    public final void run() {
        this.callback.onCustomerResult(this.customer);
    }
}
