/*
 * Holds the parking state with its start time, trigger and location, the last completed parking
 * and driving durations, and charger and car-Bluetooth flags with change times. It also keeps
 * waypoint ids with geofence entry times and a readable toString for logs.
 */
package evlaria.location.parking_detection;

import android.location.Location;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.activityDetection.ActivityDetectionUtils;
import evlaria.util.TimeUtil;

/**
 * Mutable state of ParkingDetector. Its public fields are written directly by the detector (the
 * closest waypoint by ParkingReporter) and cleared by ParkingDetector.reset().
 */
public class ParkingDetectorData {

    /**
     * Neither flag is cleared by ParkingDetector.reset(); each keeps the value from the last
     * connect or disconnect callback.
     */
    public boolean chargerConnected;
    public boolean headsetConnected;
    // Integer.MIN_VALUE marks that no activity has been recorded yet
    public int currentActivityType = Integer.MIN_VALUE;
    /**
     * Copied together with the activity type at each state change; reset() does not clear it.
     */
    public int currentActivityConfidence;
    public long lastChargerChangeTs;
    public long lastHeadsetChangeTs;
    /**
     * Epoch milliseconds of the last transition; 0 means none yet, which ParkingDetector uses to
     * skip the duration computation.
     */
    public long currentStateStartedTs;
    /**
     * Milliseconds from entering PARKING to the following NOT_PARKING transition;
     * lastDrivingDuration holds the reverse interval.
     */
    public long lastParkingDuration;
    public long lastDrivingDuration;
    /**
     * Waypoint ids and geofence entry times; ParkingDetector.reset() sets all four to 0.
     */
    public long closestWaypointId;
    public long closestWaypointGeofenceEnterTs;
    public long activeWaypointId;
    public long activeWaypointGeofenceEnterTs;
    @Nullable
    public Location stateChangeLocation;
    @Nullable
    public String triggeredBy;
    @NonNull
    public ParkingState currentState = ParkingState.UNKNOWN;

    @NonNull
    public ParkingState getCurrentState() {
        return currentState;
    }

    @Nullable
    public String getTriggeredBy() {
        return triggeredBy;
    }

    @Nullable
    public Location getStateChangeLocation() {
        return stateChangeLocation;
    }

    public long getCurrentStateStartedTs() {
        return currentStateStartedTs;
    }

    public String getCurrentActivityName() {
        return ActivityDetectionUtils.getNameFromType(currentActivityType);
    }

    public long getLastParkingDuration() {
        return lastParkingDuration;
    }

    public long getLastDrivingDuration() {
        return lastDrivingDuration;
    }

    public void setClosestWaypointId(final long closestWaypointId) {
        this.closestWaypointId = closestWaypointId;
    }

    public long getClosestWaypointId() {
        return closestWaypointId;
    }

    public void setActiveWaypointId(final long activeWaypointId) {
        this.activeWaypointId = activeWaypointId;
    }

    public long getActiveWaypointId() {
        return activeWaypointId;
    }

    /**
     * A null timestamp leaves the stored value in place rather than clearing it; the active
     * waypoint setter below does the same.
     */
    public void setClosestWaypointGeofenceEnteredTs(@Nullable final Long geofenceEnteredTs) {
        if (geofenceEnteredTs != null) {
            this.closestWaypointGeofenceEnterTs = geofenceEnteredTs;
        }
    }

    public void setActiveWaypointGeofenceEnteredTs(@Nullable final Long geofenceEnteredTs) {
        if (geofenceEnteredTs != null) {
            this.activeWaypointGeofenceEnterTs = geofenceEnteredTs;
        }
    }

    public long getClosestWaypointGeofenceEnterTs() {
        return closestWaypointGeofenceEnterTs;
    }

    public long getActiveWaypointGeofenceEnterTs() {
        return activeWaypointGeofenceEnterTs;
    }

    @NonNull
    @Override
    public String toString() {
        // Durations are shown as elapsed time in whole seconds: 600,000 ms becomes 600 s,
        // formatted as 10:00.
        return "ParkingDetectorData{" +
                "currentState=" + currentState +
                ", statedAt=" + TimeUtil.getFormattedDateStringFromTsMillis(currentStateStartedTs) +
                ", activity=" + getCurrentActivityName() + " [" + currentActivityConfidence + "]" +
                ", lastParkingDuration=" + DateUtils.formatElapsedTime(lastParkingDuration / 1000) +
                ", lastDrivingDuration=" + DateUtils.formatElapsedTime(lastDrivingDuration / 1000) +
                ", currentStateChangeTriggeredBy=" + triggeredBy +
                '}';
    }
}
