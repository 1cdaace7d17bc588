/*
 * Pairs a place id with its WifiDetectionConfig and a timestamp, all in final fields. The
 * timestamp is supplied by the creator, not read from a clock here, so it means whatever the
 * caller passed.
 */
package evlaria.location.wifi;

import androidx.annotation.NonNull;

import evlaria.models.WifiDetectionConfig;

/**
 * A request to learn the Wi-Fi networks of a place, stamped with the time it was made.
 */
public class LearnPlaceNetworksRequest {
    @NonNull private final WifiDetectionConfig config;
    @NonNull private final String placeId;
    private final long timestamp;

    public LearnPlaceNetworksRequest(@NonNull WifiDetectionConfig config, @NonNull String placeId, long timestamp) {
        this.config = config;
        this.placeId = placeId;
        this.timestamp = timestamp;
    }

    @NonNull
    public WifiDetectionConfig getConfig() {
        return config;
    }

    @NonNull
    public String getPlaceId() {
        return placeId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        // The config is left out of the string; only the place id and the timestamp are printed.
        return "LearnPlaceNetworksRequest{placeId=" + placeId + ", timestamp=" + timestamp + "}";
    }
}
