/*
 * Decides what to do once a task geofence transition reaches onGeofenceHandled. The event passes a
 * chain of gates: the user must be on shift, the task and waypoint must exist locally, the task
 * must be allowed or silent reporting must be on for that direction, and the waypoint state must
 * fit the direction. Executors registered for the task then get the first chance, and any that
 * returns true ends handling. Otherwise, unless this is an enter on an unstarted task at a home
 * location, exactly one action is taken in priority order: auto check-in or check-out, an alert,
 * or a silent report. Before the listener is called, a timeline is saved per waypoint, and
 * getGeofenceTimeline consumes it once.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;

import evlaria.location.regiondetection.SmartAlertData;
import evlaria.logging.BringgLog;
import evlaria.models.Home;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.providers.TaskByIdProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class GeofenceEventHandler implements TaskGeofenceEventCallback {
    /**
     * This shared instance is returned whenever no timeline is stored for a waypoint.
     */
    public static final GeofenceTimeline emptyTimeline = GeofenceTimeline.empty();

    @NonNull public final ConfigProvider configProvider;
    @NonNull public final ShiftStateProvider shiftStateProvider;
    @NonNull public final TaskByIdProvider taskProvider;
    @NonNull public BringgGeofenceListener geofenceListener;
    /**
     * LinkedHashSet values keep executors in the order they were registered, and that is the order
     * in which they are consulted.
     */
    @NonNull public Map<Long, Collection<TaskGeofenceEventExecutor>> executorsByTaskId = new HashMap<>();
    /**
     * Only the latest timeline per waypoint is kept, because each save overwrites the previous
     * one.
     */
    @NonNull public Map<Long, GeofenceTimeline> timelinesByWayPointId = new HashMap<>();

    public GeofenceEventHandler(@NonNull ConfigProvider configProvider,
                                @NonNull TaskByIdProvider taskProvider,
                                @NonNull ShiftStateProvider shiftStateProvider,
                                @NonNull BringgGeofenceListener listener) {
        this.configProvider = configProvider;
        this.shiftStateProvider = shiftStateProvider;
        this.geofenceListener = listener;
        this.taskProvider = taskProvider;
    }

    @Override
    public void onGeofenceHandled(@NonNull TaskGeofence geofence,
                                  long triggeredAt,
                                  @NonNull SmartAlertData smartAlertData) {
        BringgLog.debug("GeofenceEventHandler", "handleGeofenceAlert for " + ((BringgGeofence) geofence).getRequestId() +
                ", triggered at: " + triggeredAt +
                " and ran for " + smartAlertData.getTotalAlgorithmRun());

        if (!shiftStateProvider.isOnShift()) {
            BringgLog.warn("GeofenceEventHandler", "ignoring task geofence - user is off-shift, geofence=" + geofence);
            return;
        }

        // The lookup uses the task id carried by the geofence, and the waypoint is then resolved
        // inside that task.
        Task task = taskProvider.getTaskById(geofence.getTaskId());
        if (task == null) {
            BringgLog.warn("GeofenceEventHandler", "ignoring task geofence - task doesn't exist locally, geofence=" + geofence);
            return;
        }

        Waypoint waypoint = task.getWayPointById(geofence.getWayPointId());
        if (waypoint == null) {
            BringgLog.warn("GeofenceEventHandler", "ignoring task geofence - waypoint doesn't exist locally, geofence=" + geofence);
            return;
        }

        // A task that the configuration does not allow still proceeds when silent reporting is on
        // for this direction; for example, an enter on a disallowed task passes if silent check-in
        // is on.
        boolean taskAccessAllowed = this.configProvider.getConfiguration().isAllowed(task)
                || ((BringgGeofence) geofence).isEnterTransition() && configProvider.getConfiguration().shouldSilentReportOnCheckIn()
                || ((BringgGeofence) geofence).isExitTransition() && configProvider.getConfiguration().shouldSilentReportOnCheckout();
        if (!taskAccessAllowed) {
            BringgLog.warn("GeofenceEventHandler", "ignoring task geofence - task is not allowed, geofence=" + geofence);
            return;
        }

        boolean smartAlertHandled = false;

        // 1 = enter, 2 = exit
        switch (((BringgGeofence) geofence).getTransitionType()) {
            // An exit is handled only if the waypoint is checked in. An enter is handled only if
            // the waypoint is neither checked in nor done. Any other transition type leaves the
            // flag false and stops here.
            case Geofence.GEOFENCE_TRANSITION_EXIT: {
                //It doesn't make sense to alert for check-out in case waypoint is already done.
                smartAlertHandled = waypoint.isCheckedIn();
                break;
            }
            case Geofence.GEOFENCE_TRANSITION_ENTER: {
                //The same, we shouldn't try to Alert for check-in in case waypoint is already done
                smartAlertHandled = !waypoint.isCheckedIn() && !waypoint.isDone();
                break;
            }
        }

        BringgLog.debug("GeofenceEventHandler", "smart alert handled=[" + smartAlertHandled + "], geofence=" + geofence);

        if (!smartAlertHandled) {
            return;
        }
        WayPointTransitionData transitionData = new WayPointTransitionData(geofence, task, waypoint, smartAlertData);

        // Executors are looked up by task id. The first one that returns true stops the loop, so
        // the executors after it are not called.
        Collection<TaskGeofenceEventExecutor> taskListeners = executorsByTaskId.get(transitionData.getTaskId());

        if (taskListeners != null) {
            for (TaskGeofenceEventExecutor listener : taskListeners) {
                if (listener.handleWayPointGeofence(transitionData)) {
                    // If at least one listener returned true we are done.
                    return;
                }
            }
        }
        boolean shouldPerformDefaultBehaviour = true;

        // Holds GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT at this point, because any
        // other type returned earlier.
        int transitionType = transitionData.getTransitionType();

        // Handle Task start case;
        if (transitionData.isEnterTransition() &&
                !transitionData.task.isStarted() &&
                geofenceListener.isHomeCoordinates(configProvider.getConfiguration().getHomeList(), transitionData.getLatitude(), transitionData.getLongitude())) {
            shouldPerformDefaultBehaviour = false;
        }

        // This is computed even when the default behaviour is suppressed, but it is only used
        // inside the branch below.
        boolean shouldAutoHandleTransition = isAutoHandled(transitionData);

        if (shouldPerformDefaultBehaviour) {
            if (shouldAutoHandleTransition) {
                // The timeline is stored before the listener call, so it is already present when
                // the listener runs. The auto-handled path does not consult shouldSkipAlert.
                saveGeofenceTimeline(transitionData);
                if (transitionData.isExitTransition()) {
                    geofenceListener.onRegionExit(transitionData);
                } else if (transitionData.isEnterTransition()) {
                    geofenceListener.onRegionEnter(transitionData);
                }
            } else {
                boolean handleAlert = false;
                //shouldNotifyOnTransition
                switch (transitionType) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        handleAlert = configProvider.getConfiguration().shouldAlertOnCheckIn();
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        handleAlert = configProvider.getConfiguration().shouldAlertOnCheckout();
                        break;
                }
                if (handleAlert) {
                    // The timeline is saved only when the alert is actually shown.
                    if (!shouldSkipAlert(transitionData)) {
                        saveGeofenceTimeline(transitionData);
                        geofenceListener.showGeofenceAlert(transitionData);
                    }
                } else {
                    //handleSilentReport
                    boolean handleSilentReport = false;
                    // This is reached only when alerts are off for this direction, and it passes
                    // through the same skip check as alerts.
                    switch (transitionType) {
                        case Geofence.GEOFENCE_TRANSITION_ENTER:
                            handleSilentReport = configProvider.getConfiguration().shouldSilentReportOnCheckIn();
                            break;
                        case Geofence.GEOFENCE_TRANSITION_EXIT:
                            handleSilentReport = configProvider.getConfiguration().shouldSilentReportOnCheckout();
                            break;
                    }
                    if (handleSilentReport) {
                        if (!shouldSkipAlert(transitionData)) {
                            saveGeofenceTimeline(transitionData);
                            geofenceListener.reportSilentCheck(transitionData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether the transition is checked in (enter) or out (exit) automatically.
     */
    public final boolean isAutoHandled(@NonNull WayPointTransitionData transitionData) {
        // A non-null per-waypoint flag overrides the configuration, and null falls back to it. For
        // example, if isAutoCheckIn is false and the configuration's auto check-in is true, the
        // result is false.
        boolean shouldAutoHandleTransition = false;

        switch (transitionData.getTransitionType()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: {
                shouldAutoHandleTransition = (transitionData.waypoint.isAutoCheckIn() == null && configProvider.getConfiguration().shouldAutoCheckIn()) ||
                        (transitionData.waypoint.isAutoCheckIn() != null && transitionData.waypoint.isAutoCheckIn());
                break;
            }

            case Geofence.GEOFENCE_TRANSITION_EXIT: {
                shouldAutoHandleTransition = (transitionData.waypoint.isAutoCheckout() == null && configProvider.getConfiguration().shouldAutoCheckout()) ||
                        (transitionData.waypoint.isAutoCheckout() != null && transitionData.waypoint.isAutoCheckout());
                break;
            }
        }
        return shouldAutoHandleTransition;
    }

    public final boolean shouldSkipAlert(@NonNull WayPointTransitionData transitionData) {
        String geofenceRequestId = transitionData.getRequestId();

        // Silent geofences never produce an alert or a silent report through this check.
        if (transitionData.geofence.isSilent()) {
            BringgLog.debug("GeofenceEventHandler", "show geofence: geofence is silent " + geofenceRequestId);
            return true;
        }

        // An id that is missing from the listener's current ids means the geofence was removed
        // after it triggered.
        if (!geofenceListener.getCurrentGeofenceIds().contains(geofenceRequestId)) {
            // In case this geofence was cancelled - skip alert
            BringgLog.debug("GeofenceEventHandler", "show geofence: geofence no longer active " + geofenceRequestId);
            return true;
        }

        BringgLog.debug("GeofenceEventHandler", "showing alert for geofence " + geofenceRequestId);
        return false;
    }

    @Override
    public void addTaskGeofenceEventExecutor(long taskId, @NonNull TaskGeofenceEventExecutor listener) {
        Collection<TaskGeofenceEventExecutor> executors = executorsByTaskId.get(taskId);
        // The set is created on first use. A listener that is already present is not added twice,
        // and the put stores the same set again.
        if (executors == null) {
            executors = new LinkedHashSet<>();
        }
        executors.add(listener);
        executorsByTaskId.put(taskId, executors);
    }

    @NonNull
    @Override
    public GeofenceTimeline getGeofenceTimeline(long wayPointId) {
        // The timeline is removed, so it is consumed: a second call for the same waypoint returns
        // the shared empty timeline.
        GeofenceTimeline timeline = timelinesByWayPointId.remove(wayPointId);
        return timeline != null ? timeline : emptyTimeline;
    }

    public final void saveGeofenceTimeline(@NonNull WayPointTransitionData transitionData) {
        long wayPointId = transitionData.getWaypointId();
        long transitionType = transitionData.getTransitionType();
        // The timestamp records when the timeline was saved, not the triggeredAt time of the
        // event.
        long timestamp = System.currentTimeMillis();
        GeofenceTimeline timeline = new GeofenceTimeline(transitionData, timestamp);
        BringgLog.info("GeofenceEventHandler", "saveGeofenceTimeline(): GeofenceTimeline=" + timeline + ", transition=" + transitionType);
        timelinesByWayPointId.put(wayPointId, timeline);
    }

    public interface BringgGeofenceListener {
        /**
         * Called by the {@link GeofenceEventHandler} upon entering the region, as per the defined
         * configuration.
         *
         * @param data as used by the methods to create the appropriate actions.
         */
        void onRegionEnter(@NonNull WayPointTransitionData data);

        /**
         * Called by the {@link GeofenceEventHandler} upon exiting the region as per the
         * defined configuration.
         *
         * @param data as used by the methods to create the appropriate actions.
         */
        void onRegionExit(@NonNull WayPointTransitionData data);

        /**
         * Returned as a list of pre-registered IDs. This enables the class to ensure that the
         * incoming ID is registered and thus not from an outdated regiondetection.
         *
         * @return the list of IDs.
         */
        @NonNull Collection<String> getCurrentGeofenceIds();

        /**
         * Called when alerts are configured for the transition.
         *
         * @param data as used by the methods to create the appropriate actions.
         */
        void showGeofenceAlert(@NonNull WayPointTransitionData data);

        /**
         * Called when silent reports are configured for the transition.
         *
         * @param data as used by the methods to create the appropriate actions.
         */
        void reportSilentCheck(@NonNull WayPointTransitionData data);

        /**
         * Used only for the task-start check, with the home list taken from the configuration.
         */
        boolean isHomeCoordinates(List<Home> homeList, double lat, double lng);
    }
}
