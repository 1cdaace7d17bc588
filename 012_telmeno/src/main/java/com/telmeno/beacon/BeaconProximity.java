package com.telmeno.beacon;

/**
 * Beacon proximity levels; a higher value is closer.
 */
public enum BeaconProximity {
    NRProximityUnknown(0),
    NRProximityFar(1),
    NRProximityNear(2),
    NRProximityImmediate(3);

    private final int value;

    BeaconProximity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Orders the closer proximity first: negative when a is closer than b.
     */
    public static int compareProximity(BeaconProximity a, BeaconProximity b) {
        return b.value - a.value;
    }
}
