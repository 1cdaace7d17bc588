package evlaria.location.updates;

import androidx.annotation.NonNull;

/**
 * How often the device is asked for locations (intervals in milliseconds, a LocationRequest
 * priority) and how often they are reported; reportAllUpdates reports every update.
 */
public class LocationUpdateParams {
    public final long fastestInterval;
    public final long desiredRequestInterval;
    public final long maxRequestInterval;
    public final int priority;
    public final long locationReportInterval;
    public final boolean reportAllUpdates;

    public LocationUpdateParams(long fastestInterval, long desiredRequestInterval, long maxRequestInterval,
                                int priority, long locationReportInterval, boolean reportAllUpdates) {
        this.fastestInterval = fastestInterval;
        this.desiredRequestInterval = desiredRequestInterval;
        this.maxRequestInterval = maxRequestInterval;
        this.priority = priority;
        this.locationReportInterval = locationReportInterval;
        this.reportAllUpdates = reportAllUpdates;
    }

    /** The interval locations are requested at. */
    public long getLocationUpdateInterval() {
        return desiredRequestInterval;
    }

    /** The longest time between two reports. */
    public long getLocationReportInterval() {
        return locationReportInterval;
    }

    public boolean getReportAllUpdates() {
        return reportAllUpdates;
    }

    public int getPriority() {
        return priority;
    }

    @NonNull
    @Override
    public String toString() {
        return "LocationUpdateParams{interval=" + desiredRequestInterval + ", fastest=" + fastestInterval
                + ", maxWait=" + maxRequestInterval + ", priority=" + priority
                + ", reportInterval=" + locationReportInterval + ", reportAll=" + reportAllUpdates + '}';
    }
}
