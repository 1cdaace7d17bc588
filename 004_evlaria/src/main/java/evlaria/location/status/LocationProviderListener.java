package evlaria.location.status;

/**
 * Notified with the new enabled state when the location provider setting changes.
 */
public interface LocationProviderListener {
    void onLocationProviderChanged(boolean enabled);
}
