/*
 * Adapts an ActivityController to TransportTypeListener by forwarding each reported transport type
 * and its callback unchanged, so the controller alone decides how the report is sent and answered.
 */
package evlaria.customer

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.location.activityDetection.ActivityController
import evlaria.location.activityDetection.TransportTypeListener
import evlaria.models.enums.TransportType

class ActiveCustomerTransportTypeListener(
    val activityController: ActivityController
) : TransportTypeListener{

    override fun reportUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>) {
        activityController.reportUserTransportType(transportType, callback)
    }
    
}
