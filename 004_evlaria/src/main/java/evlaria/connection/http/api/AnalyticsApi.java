package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.regiondetection.SmartAlertData;

import java.util.List;

/**
 * Analytics of beacon sightings and of the region detection steps.
 */
public interface AnalyticsApi {
    void reportBeaconAlertToAnalyticsApi(int type, String beaconId, boolean isInHome, boolean isNearHome,
                                         @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHomeInMeters);

    void reportBeaconAlertToBeaconsApi(int type, String beaconId, boolean isInHome, boolean isNearHome,
                                       @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHomeInMeters);

    void reportRegionDetection(@NonNull List<?> stepsData, @NonNull SmartAlertData smartAlertData);

    /** One analytics event of a task (see the analytics TaskEvent types). */
    void reportTaskEvent(@NonNull evlaria.analytics.TaskEvent event);

    /** What the driver did with a broadcast task offer. */
    void reportTaskBroadcast(@NonNull evlaria.analytics.task_broadcast.TaskBroadcastEvent event);

    /** Beacons the device came near or left. */
    void reportBeaconEventsToAnalyticsApi(@NonNull evlaria.location.beacon.BeaconEvent... events);
}
