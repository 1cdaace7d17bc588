package evlaria.location;

/**
 * Lets callers make the provider re-read the current location request.
 */
public interface LocationManagerProvider {
    /**
     * Indicates to the location manager/provider that the current location request
     * has changed.
     */
    void updateLocationRequest();
}
