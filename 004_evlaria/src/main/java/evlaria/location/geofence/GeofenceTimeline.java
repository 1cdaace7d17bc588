/*
 * An immutable record of a handled waypoint transition: the time the handler took it, plus the
 * smart alert's trigger time, current and original trigger action types and algorithm run total,
 * copied from a TransitionData.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

/**
 * When a waypoint geofence transition was handled, with how the smart alert came to it; kept until
 * the driver's own check-in or check-out reports it.
 */
public class GeofenceTimeline {
    public final long handledTs;
    public final long smartAlertTriggeredTs;
    public final int currentTriggerActionType;
    public final int originalTriggerActionType;
    public final long totalAlgorithmRun;

    public GeofenceTimeline(long handledTs, long smartAlertTriggeredTs, int currentTriggerActionType,
                            int originalTriggerActionType, long totalAlgorithmRun) {
        this.handledTs = handledTs;
        this.smartAlertTriggeredTs = smartAlertTriggeredTs;
        this.currentTriggerActionType = currentTriggerActionType;
        this.originalTriggerActionType = originalTriggerActionType;
        this.totalAlgorithmRun = totalAlgorithmRun;
    }

    /**
     * Everything but the handled time comes from the transition data, so handledTs is the caller's
     * moment while smartAlertTriggeredTs is when the alert triggered.
     */
    public GeofenceTimeline(@NonNull TransitionData transitionData, long handledTs) {
        this(handledTs, transitionData.getTriggeredTs(), transitionData.getCurrentTriggerActionType(),
                transitionData.getOriginalTriggerActionType(), transitionData.getTotalAlgorithmRun());
    }

    /** No transition was handled. */
    @NonNull
    public static GeofenceTimeline empty() {
        // Zero times and -1 for both action types are what a consumer sees when no transition was
        // handled for a waypoint.
        return new GeofenceTimeline(0, 0, -1, -1, 0);
    }

    public long getHandledTs() {
        return handledTs;
    }

    public long getSmartAlertTriggeredTs() {
        return smartAlertTriggeredTs;
    }

    public int getCurrentTriggerActionType() {
        return currentTriggerActionType;
    }

    public int getOriginalTriggerActionType() {
        return originalTriggerActionType;
    }

    public long getTotalAlgorithmRun() {
        return totalAlgorithmRun;
    }

    @NonNull
    @Override
    public String toString() {
        return "GeofenceTimeline{handledTs=" + handledTs + ", smartAlertTriggeredTs=" + smartAlertTriggeredTs
                + ", currentTrigger=" + currentTriggerActionType + ", originalTrigger=" + originalTriggerActionType
                + ", totalAlgorithmRun=" + totalAlgorithmRun + "}";
    }
}
