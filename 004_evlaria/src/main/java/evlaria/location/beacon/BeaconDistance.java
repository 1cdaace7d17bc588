package evlaria.location.beacon;

/**
 * A beacon's estimated distance, in bands.
 */
public enum BeaconDistance {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
