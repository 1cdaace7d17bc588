package evlaria.location.wifi;

/**
 * What a Wi-Fi detection found for a place; the first three mean the device is within the place's
 * Wi-Fi range.
 */
public enum WifiDetection {
    MATCHING_NETWORKS_FOUND_BY_REGEX(true),
    CONNECTED_TO_PLACE_NETWORK(true),
    IN_RANGE(true),
    NOT_IN_RANGE(false),
    NO_SCAN_RESULTS(false),
    NO_PLACE_HISTORY(false);

    private final boolean withinWifiRange;

    WifiDetection(boolean withinWifiRange) {
        this.withinWifiRange = withinWifiRange;
    }

    public boolean isWithinWifiRange() {
        return withinWifiRange;
    }
}
