/*
 * Describes one circular region with final fields: an id, a transition type code, a centre as
 * latitude and longitude, an integer radius, an expiration time, a once flag and the callback to
 * invoke. No logic runs here. Code that watches regions reads these getters to decide when to fire
 * the callback and when to drop the region.
 */
package evlaria.location.regiondetection;

import androidx.annotation.NonNull;

/**
 * A circle watched on each location until it expires: entering it (transition 1) or leaving it
 * (transition 2) calls back, once or every time.
 */
public class MonitoredRegion {
    @NonNull private final String id;
    private final int transitionType;
    private final double lat;
    private final double lng;
    /**
     * The radius is stored as given; zero or negative values are not rejected.
     */
    private final int radius;
    /**
     * The expiration time is only stored here and never compared with the clock in this class.
     */
    private final long expirationTime;
    private final boolean monitorOnce;
    @NonNull private final OnRegionChangedCallback onRegionChangedCallback;

    public MonitoredRegion(@NonNull String id, int transitionType, double lat, double lng, int radius,
                           long expirationTime, boolean monitorOnce, @NonNull OnRegionChangedCallback onRegionChangedCallback) {
        this.id = id;
        this.transitionType = transitionType;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.monitorOnce = monitorOnce;
        this.onRegionChangedCallback = onRegionChangedCallback;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getRadius() {
        return radius;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public boolean isMonitorOnce() {
        return monitorOnce;
    }

    @NonNull
    public OnRegionChangedCallback getOnRegionChangedCallback() {
        return onRegionChangedCallback;
    }

    /**
     * The callback takes no arguments, so it cannot learn from the call which region or which
     * transition fired; an implementation must capture that itself if it needs it.
     */
    public interface OnRegionChangedCallback {
        void onRegionChanged();
    }
}
