/*
 * Ties location listening to a Boolean LiveData. The active customer client is registered as a
 * location listener on true and unregistered otherwise.
 */
package evlaria

import androidx.lifecycle.Observer
import evlaria.customer.ActiveCustomerClient

class LocationListenerObserver(
        private val client: BringgSDKClient, private val activeCustomerClient: ActiveCustomerClient
) : Observer<Boolean> {

    override fun onChanged(isActive: Boolean?) {
        // Null counts as inactive, so it also leads to unregistering.
        if (isActive == true) {
            client.registerLocationListener(activeCustomerClient)
        } else {
            client.unRegisterLocationListener(activeCustomerClient)
        }
    }

}
