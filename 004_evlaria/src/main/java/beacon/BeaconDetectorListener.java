package beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.BeaconDetector;

/**
 * provides beacon detection availability state and actual beacon detection events listening
 */
public interface BeaconDetectorListener {

    /**
     * reports on a detector having connected
     * @param detector instance of a detection api impl
     * @param detectionApi beacon detection api type, represents underlying api impl
     */
    void onDetectorConnected(@NonNull BeaconDetector detector, @NonNull BeaconDetectionApi detectionApi);

    /**
     * reports on a detector having disconnected
     * @param detector instance of a detection api impl
     * @param detectionApi beacon detection api type, represents underlying api impl
     */
    void onDetectorDisconnected(@NonNull BeaconDetector detector, @NonNull BeaconDetectionApi detectionApi);

    /**
     * reports on a beacon having been detected
     * @param detectionApi used beacon detection api
     * @param beaconId id of the beacon
     * @param distance distance to the beacon, may be undetermined
     */
    void onBeaconRegionEnter(@NonNull BeaconDetectionApi detectionApi, @NonNull final String beaconId, @Nullable final Double distance);

    /**
     * reports on a beacon leave event
     * @param detectionApi used beacon detection api
     * @param beaconId id of the beacon
     */
    void onBeaconRegionLeave(@NonNull BeaconDetectionApi detectionApi, @NonNull final String beaconId);
}
