/*
 * Receives the outcome of a smart-alert decision: a handled geofence with its enter time and
 * snapshot, a cancellation with a message, or a suspicion carrying a StepItem.
 */
package evlaria.location.regiondetection;

import androidx.annotation.NonNull;

import evlaria.location.geofence.BringgGeofence;

public interface SmartAlertDecisionCallback {
    void onSmartAlertHandled(@NonNull BringgGeofence geofence, long enterTs, @NonNull SmartAlertData data);

    void onSmartAlertCanceled(@NonNull String errorMessage);

    void onSuspicionToHandle(@NonNull BringgGeofence suspectedGeofence, long triggeredAt, @NonNull StepItem step);
}
