/*
 * Runnable that, when run, reports a failed customer request to the given callback through
 * onCustomerRequestFailed, with no error details.
 */
package app.callbacks.customers;

import evlaria.content.customer.CustomerRequestCallback;

public final class CustomerRequestFailedTask implements Runnable {
    public final CustomerRequestCallback callback;

    public CustomerRequestFailedTask(CustomerRequestCallback customerRequestCallback) {
        this.callback = customerRequestCallback;
    }

    @Override
    public final void run() {
        this.callback.onCustomerRequestFailed();
    }
}
