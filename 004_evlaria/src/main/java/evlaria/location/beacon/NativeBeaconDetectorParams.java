package evlaria.location.beacon;

/**
 * The Bluetooth LE scan and match modes of the platform (native) beacon detector.
 */
public interface NativeBeaconDetectorParams extends BeaconDetectorParams {
    int getScanMode();

    int getMatchMode();
}
