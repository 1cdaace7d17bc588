/*
 * Holds one parking state change, with every field final and set once in the constructor, so the
 * getters return exactly what was passed in. The five-argument constructor stamps the event with
 * the current wall-clock time. The six-argument one takes the timestamp from the caller.
 */
package evlaria.location.parking_detection;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A parking state change as detected: the state, what triggered it, and the location and user
 * activity sampled when it was detected.
 */
public class ParkingEventData {
    @NonNull
    private final ParkingState state;
    @NonNull
    private final String triggeredBy;
    @Nullable
    private final Location location;
    /**
     * The activity code and its confidence are stored as raw ints; no range or validity is checked
     * here.
     */
    private final int userActivity;
    private final int userActivityConfidence;
    private final long eventTimestamp;

    /**
     * Delegates to the full constructor with System.currentTimeMillis(), so the timestamp is the
     * moment this object is built, in milliseconds since the epoch.
     */
    public ParkingEventData(@NonNull ParkingState state, @NonNull String triggeredBy, @Nullable Location location,
                            int userActivity, int userActivityConfidence) {
        this(state, triggeredBy, location, userActivity, userActivityConfidence, System.currentTimeMillis());
    }

    public ParkingEventData(@NonNull ParkingState state, @NonNull String triggeredBy, @Nullable Location location,
                            int userActivity, int userActivityConfidence, long eventTimestamp) {
        this.state = state;
        this.triggeredBy = triggeredBy;
        this.location = location;
        this.userActivity = userActivity;
        this.userActivityConfidence = userActivityConfidence;
        this.eventTimestamp = eventTimestamp;
    }

    @NonNull
    public ParkingState getState() {
        return state;
    }

    @NonNull
    public String getTriggeredBy() {
        return triggeredBy;
    }

    /**
     * Null when no location was supplied; callers must check before reading coordinates or
     * accuracy.
     */
    @Nullable
    public Location getLocation() {
        return location;
    }

    public int getUserActivity() {
        return userActivity;
    }

    public int getUserActivityConfidence() {
        return userActivityConfidence;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }
}
