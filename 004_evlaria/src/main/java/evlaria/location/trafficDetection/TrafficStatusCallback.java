package evlaria.location.trafficDetection;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.TrafficApi;
import evlaria.logging.BringgLog;

/**
 * Tells the server when the driver got stuck in traffic (by type) and when out of it again.
 */
public class TrafficStatusCallback {
    @NonNull
    public final TrafficApi api;

    public TrafficStatusCallback(@NonNull TrafficApi api) {
        this.api = api;
    }

    public void onTrafficDetected(int trafficType) {
        if (api.trafficDetected(trafficType) == null) {
            BringgLog.warn("TrafficStatusCallback", "traffic " + trafficType + " not reported");
        }
    }

    public void onOutOfTraffic() {
        if (api.outOfTraffic() == null) {
            BringgLog.warn("TrafficStatusCallback", "out of traffic not reported");
        }
    }
}
