/*
 * Declares the analytics reports for beacons, region detection, tasks and locations. ApiManager
 * implements each one by building a JSON body and posting it with the connection's queued POST.
 * The callback only passes the response to general handling, so callers learn nothing of the
 * outcome.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.analytics.TaskEvent;
import evlaria.analytics.events.LocationEvent;
import evlaria.analytics.task_broadcast.TaskBroadcastEvent;
import evlaria.location.beacon.BeaconEvent;
import evlaria.location.regiondetection.SmartAlertData;

import java.util.List;

/**
 * Analytics of beacon sightings and of the region detection steps.
 */
public interface AnalyticsApi {
    /**
     * ApiManager sends this report to "/analytics/beacons" and the next one to "/beacons/alerts",
     * with identical bodies; null values become JSON nulls.
     */
    void reportBeaconAlertToAnalyticsApi(int type, String beaconId, boolean isInHome, boolean isNearHome,
                                         @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHomeInMeters);

    void reportBeaconAlertToBeaconsApi(int type, String beaconId, boolean isInHome, boolean isNearHome,
                                       @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHomeInMeters);

    void reportRegionDetection(@NonNull List<?> stepsData, @NonNull SmartAlertData smartAlertData);

    void reportBeaconEventsToAnalyticsApi(@NonNull BeaconEvent... beaconEvents);

    void reportTaskBroadcast(@NonNull TaskBroadcastEvent event);

    void reportTaskEvent(@NonNull TaskEvent event);

    void reportLocationEvent(@NonNull LocationEvent event);
}
