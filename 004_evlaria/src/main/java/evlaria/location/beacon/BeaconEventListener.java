package evlaria.location.beacon;

/**
 * Receives the beacon region transitions that {@link BringgBeaconManager} monitors; the id is the
 * region's first identifier.
 */
public interface BeaconEventListener {
    void onRegionEnter(String beaconId);

    void onRegionExit(String beaconId);
}
