/*
 * Each method logs the event and sends it through reportSilentEvent with an event name: "start",
 * "checkin" or "checkout". It then updates the geofences: after a check-in the generator is told
 * about the waypoint, and after a check-out the waypoint's geofences are removed. Everything runs
 * on the calling thread, and the server's answer is not checked.
 */
package evlaria.contents;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;
import evlaria.location.geofence.GeofenceProvider;
import evlaria.location.geofence.TaskGeofenceGenerator;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;

/**
 * Tells the server what the geofences saw without the driver acting (silent start, check-in and
 * check-out), and moves the waypoint's geofence on after a silent check-in.
 */
public class TaskSilentReporterProvider {
    private static final String TAG = "TaskSilentReporter";

    @NonNull
    private final ApiManager api;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final TaskGeofenceGenerator taskGeofenceGenerator;
    @NonNull
    private final GeofenceProvider geofenceProvider;

    public TaskSilentReporterProvider(@NonNull ApiManager api, @NonNull ConfigProvider configProvider,
                                      @NonNull TaskGeofenceGenerator taskGeofenceGenerator,
                                      @NonNull GeofenceProvider geofenceProvider) {
        this.api = api;
        this.configProvider = configProvider;
        this.taskGeofenceGenerator = taskGeofenceGenerator;
        this.geofenceProvider = geofenceProvider;
    }

    public void reportSilentStart(long taskId) {
        BringgLog.info(TAG, "silent start, taskId=" + taskId);
        // A start event belongs to no waypoint, so 0 is sent as the waypoint id.
        api.reportSilentEvent(taskId, 0, "start");
    }

    public void reportSilentCheckIn(long taskId, long wayPointId) {
        BringgLog.info(TAG, "silent check-in, taskId=" + taskId + ", wayPointId=" + wayPointId);
        api.reportSilentEvent(taskId, wayPointId, "checkin");
        // The generator is told right after the report is sent, whatever the server's answer.
        taskGeofenceGenerator.onSilentCheckInReported(taskId, wayPointId);
    }

    public void reportSilentCheckOut(long taskId, long wayPointId) {
        BringgLog.info(TAG, "silent check-out, taskId=" + taskId + ", wayPointId=" + wayPointId);
        api.reportSilentEvent(taskId, wayPointId, "checkout");
        geofenceProvider.removeGeofencesForWayPoint(wayPointId);
    }
}
