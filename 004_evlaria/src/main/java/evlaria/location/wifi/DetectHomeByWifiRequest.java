/*
 * Carries, in final fields set once by the constructor, a place id, the WifiDetectionConfig for
 * that place, a home id and the callback to notify. Nothing is validated or computed here.
 */
package evlaria.location.wifi;

import androidx.annotation.NonNull;

import evlaria.location.home.DetectHomeByWifiCallback;
import evlaria.models.WifiDetectionConfig;

/**
 * A pending look for a home's Wi-Fi: the place, its settings, the home and whom to tell.
 */
public class DetectHomeByWifiRequest {
    @NonNull private final String placeId;
    @NonNull private final WifiDetectionConfig config;
    /**
     * The home id is a plain long and is stored unchecked.
     */
    private final long homeId;
    @NonNull private final DetectHomeByWifiCallback callback;

    public DetectHomeByWifiRequest(@NonNull String placeId, @NonNull WifiDetectionConfig config, long homeId,
                                   @NonNull DetectHomeByWifiCallback callback) {
        this.placeId = placeId;
        this.config = config;
        this.homeId = homeId;
        this.callback = callback;
    }

    @NonNull
    public String getPlaceId() {
        return placeId;
    }

    @NonNull
    public WifiDetectionConfig getConfig() {
        return config;
    }

    public long getHomeId() {
        return homeId;
    }

    @NonNull
    public DetectHomeByWifiCallback getCallback() {
        return callback;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the two ids are printed; the config and the callback are left out.
        return "DetectHomeByWifiRequest{placeId=" + placeId + ", homeId=" + homeId + "}";
    }
}
