/*
 * Builds per-waypoint task geofences, choosing check-in (transition 1) or check-out (transition 2)
 * and the radius configured for that phase, and either registers them through the GeofenceProvider
 * or returns them as lists of future geofences. setGeofenceForWayPoint and onSilentCheckInReported
 * register directly. getFutureGeofences combines home geofences, geofences of tasks in status 2 or
 * 3, and, in route mode, geofences of the first accepted but not started tasks from the
 * automator's sorted order. Configuration is read again from ConfigProvider on every call, so
 * limits and radii follow its current state.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.Task;
import evlaria.models.Waypoint;
import evlaria.models.configuration.Configuration;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskProvider;
import evlaria.tasks.start.autoStart.TaskAutomator;
import evlaria.util.ext.LocationExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TaskGeofenceGenerator {

    private static final String TAG = "TaskGeofenceGenerator";

    public final ConfigProvider configProvider;
    public final GeofenceProvider geofenceProvider;
    public final TaskProvider taskProvider;
    /**
     * maxFutureGeofences is computed once in the constructor, so assigning maxTasks or
     * maxWayPointsPerTask later does not change it.
     */
    public int maxWayPointsPerTask;
    public int maxTasks;
    public int maxFutureGeofences;

    public TaskGeofenceGenerator(ConfigProvider configurationProvider, GeofenceProvider geofenceProvider, TaskProvider taskProvider) {
        // The defaults are 5 geofences per task and 4 tasks, which gives maxFutureGeofences = 4 *
        // 5 = 20.
        this(configurationProvider, geofenceProvider, taskProvider, 5, 4);
    }

    public TaskGeofenceGenerator(ConfigProvider configProvider, GeofenceProvider geofenceProvider, TaskProvider taskProvider, int maxWayPointsPerTask, int maxTasks) {
        this.configProvider = configProvider;
        this.geofenceProvider = geofenceProvider;
        this.taskProvider = taskProvider;
        this.maxTasks = maxTasks;
        this.maxWayPointsPerTask = maxWayPointsPerTask;
        this.maxFutureGeofences = maxTasks * maxWayPointsPerTask;
    }

    /**
     * Replaces a waypoint's silent geofence with a check-out geofence. If the waypoint lookup
     * returns null, it logs and returns before removing anything.
     */
    public void onSilentCheckInReported(long taskId, long wayPointId) {
        Waypoint wayPoint = taskProvider.getWayPoint(taskId, wayPointId);
        if (wayPoint == null) {
            BringgLog.error(TAG, "waypoint is null, wayPointId=" + wayPointId);
            return;
        }

        // The removal runs before createGeofence. If the configuration enables no check-out
        // action, the waypoint is left with neither geofence.
        geofenceProvider.removeSilentGeofence(wayPointId);

        // transition type 2: check-out
        TaskGeofence geofence = createGeofence(
                taskId,
                wayPointId,
                wayPoint.getLat(),
                wayPoint.getLng(),
                configProvider.getConfiguration().getCheckoutGeofenceRadius(),
                2,
                wayPoint.isSilent()
        );

        if (geofence != null) {
            geofenceProvider.registerGeofence(geofence);
        }
    }

    /**
     * Brings the registered geofence in line with the waypoint's state. An invalid location, a
     * done waypoint, or an ignore flag for the current phase (check-in before arrival, check-out
     * after) removes every geofence of the waypoint instead.
     */
    public void setGeofenceForWayPoint(Waypoint waypoint) {
        if (waypoint == null)
            return;

        if (!LocationExtensions.isValid(waypoint.getLat(), waypoint.getLng())) {
            //invalid wp location
            geofenceProvider.removeGeofencesForWayPoint(waypoint.getId());
            return;
        }
        if (!waypoint.isCheckedIn() && waypoint.isIgnoreAutoCheckIn()) {
            geofenceProvider.removeGeofencesForWayPoint(waypoint.getId());
            return;
        }

        if (waypoint.isCheckedIn() && waypoint.isIgnoreAutoCheckout()) {
            geofenceProvider.removeGeofencesForWayPoint(waypoint.getId());
            return;
        }

        if (waypoint.isDone()) {
            geofenceProvider.removeGeofencesForWayPoint(waypoint.getId());
            return;
        }

        // 2: check-out, 1: check-in
        int transitionType = waypoint.isCheckedIn() ? 2 : 1;
        Configuration configuration = configProvider.getConfiguration();
        // Despite its name, this holds the check-in radius when the waypoint is not checked in.
        int checkoutGeofenceRadius = waypoint.isCheckedIn() ? configuration.getCheckoutGeofenceRadius() : configuration.getCheckInGeofenceRadius();

        // The geofence is built directly rather than through createGeofence, so the
        // configuration's auto, alert and silent-report flags are not checked on this path.
        TaskGeofence taskGeofence = new TaskGeofence(
                waypoint.getTaskId(),
                waypoint.getId(),
                waypoint.getLat(),
                waypoint.getLng(),
                checkoutGeofenceRadius,
                transitionType,
                waypoint.isSilent());

        // An existing geofence is replaced only when its transition type differs. If the type
        // matches, the registered one stays as it is, even when the radius or coordinates differ.
        BringgGeofence bringgGeofence = geofenceProvider.getGeofenceOfWayPoint(waypoint.getId());
        if (bringgGeofence != null) {
            if (bringgGeofence.getTransitionType() != taskGeofence.getTransitionType()) {
                geofenceProvider.removeGeofencesForWayPoint(waypoint.getId());
                geofenceProvider.registerGeofence(taskGeofence);
            }
        } else {
            geofenceProvider.registerGeofence(taskGeofence);
        }
    }


    /**
     * Returns a new list of geofences for future use
     *
     * @param homeGeofences       the home geofence list to add
     * @param taskAutomator       task automator to get the sorted list of tasks
     * @param addExisting         if true the geofences of tasks with status 2 or 3 will be returned as well
     */
    public List<BringgGeofence> getFutureGeofences(@NonNull Collection<HomeGeofence> homeGeofences, @NonNull TaskAutomator taskAutomator, boolean addExisting) {
        // Entries are appended in order: home geofences, then those of existing tasks, then
        // route-mode future tasks. Nothing is deduplicated across the three sources.
        List<BringgGeofence> bringgGeofences = new ArrayList<>();

        if (!homeGeofences.isEmpty()) {
            bringgGeofences.addAll(homeGeofences);
        } else {
            BringgLog.error(TAG, "homeGeofences list is empty");
        }

        //only add geofences of existing tasks if requested
        if (addExisting) {
            for (Task task : taskProvider.getTasksByStatus(2, 3)) {
                // Tasks with negative ids are left out of the existing-task geofences.
                if (task.getId() < 0) {
                    continue;
                }

                bringgGeofences.addAll(getGeofenceForFutureWayPoints(task));
            }
        }

        // getGeofencesForFutureTasks repeats this route-mode check. Checking here as well avoids
        // calling getSortedTasks when route mode is off.
        if (configProvider.getConfiguration().isRouteMode()) {
            List<? extends Task> sortedTasks = taskAutomator.getSortedTasks();
            bringgGeofences.addAll(getGeofencesForFutureTasks(sortedTasks));
        }

        return bringgGeofences;
    }

    /**
     * Returns an empty list outside route mode. Otherwise it takes geofences from accepted, not
     * yet started tasks in the given order, up to maxTasks tasks.
     */
    public List<TaskGeofence> getGeofencesForFutureTasks(List<? extends Task> sortedTasks) {
        List<TaskGeofence> geofenceList = new ArrayList<>();

        if (!configProvider.getConfiguration().isRouteMode()) {
            return geofenceList;
        }

        int tasksCount = 0;
        for (Task task : sortedTasks) {
            if (!task.isAccepted() || task.isStarted()) {
                continue;
            }

            // The counter is compared before it is incremented. With maxTasks = 4, the fifth
            // qualifying task sees 4 >= 4 and ends the loop. Skipped tasks are not counted, but a
            // qualifying task that yields no geofences still uses a slot.
            if (tasksCount++ >= maxTasks) {
                break;
            }

            List<TaskGeofence> geofencesList = getGeofenceForFutureWayPoints(task);
            geofenceList.addAll(geofencesList);
        }
        return geofenceList;
    }

    /**
     * Returns the geofence objects for the waypoints of a task that are not done yet, starting at its current waypoint
     *
     * @param task Task for which the future waypoints need to be returned with a list of geofence
     */
    public List<TaskGeofence> getGeofenceForFutureWayPoints(@NonNull Task task) {
        List<? extends Waypoint> waypoints = task.getWayPoints();
        int startIndex = task.getCurrentWayPointIndex();
        // A current index of -1 means the task has no current waypoint, so no geofences are
        // produced.
        if (startIndex == -1) {
            return Collections.emptyList();
        }

        int endIndex;
        // In cluster mode, when the current waypoint is the first one, only index 0 is considered.
        if (configProvider.getConfiguration().isClusterMode() && task.getCurrentWayPointIndex() == 0) {
            //only first waypoint!
            endIndex = 1;
        } else {
            endIndex = task.getWayPoints().size();
        }

        List<TaskGeofence> geofenceList = new ArrayList<>(waypoints.size());
        TaskGeofence geofence;
        for (int i = startIndex; i < endIndex; i++) {
            // The cap counts geofences added, not waypoints visited. With a cap of 5 and two done
            // waypoints ahead, up to seven waypoints can be scanned to fill five slots.
            if (geofenceList.size() >= maxWayPointsPerTask) {
                break;
            }

            Waypoint wayPoint = waypoints.get(i);
            geofence = null;

            if (!wayPoint.isDone()) {
                // 2: check-out, 1: check-in
                int transitionType = wayPoint.isCheckedIn() ? 2 : 1;
                // A waypoint whose current phase ignores automation is skipped without producing a
                // geofence.
                if (transitionType == 2 && wayPoint.isIgnoreAutoCheckout()) {
                    continue;
                }

                if (transitionType == 1 && wayPoint.isIgnoreAutoCheckIn()) {
                    continue;
                }

                int radius = transitionType == 1 ? configProvider.getConfiguration().getCheckInGeofenceRadius() : configProvider.getConfiguration().getCheckoutGeofenceRadius();
                geofence = createGeofence(
                        wayPoint.getTaskId(),
                        wayPoint.getId(),
                        wayPoint.getLat(),
                        wayPoint.getLng(),
                        radius,
                        transitionType,
                        wayPoint.isSilent());
            }
            if (geofence != null) {
                geofenceList.add(geofence);
            }
        }
        return geofenceList;
    }

    /**
     * True while the provider's current geofence count is below the cap, for example 19 < 20 with
     * the default limits.
     */
    public boolean allowMoreFutureGeofences() {
        return geofenceProvider.getCurrentGeofenceCount() < maxFutureGeofences;
    }

    /**
     * True when the task count fits within maxTasks, so 4 tasks under the default limit returns
     * true.
     */
    public boolean shouldRecalculateFor(int numOfTasks) {
        return numOfTasks <= maxTasks;
    }

    public int getMaxFutureGeofenceAllowed() {
        return maxFutureGeofences;
    }

    /**
     * Returns a geofence only if the configuration enables auto action, alert or silent report for
     * the given transition. Type 1 checks the check-in flags and type 2 the check-out flags. Any
     * other transition type always yields null.
     */
    @Nullable
    public final TaskGeofence createGeofence(
            long taskId,
            long wayPointId,
            double latitude,
            double longitude,
            int radius,
            int transitionType,
            boolean isSilent) {
        boolean shouldCreate = false;
        if (transitionType == 1) {
            Configuration configuration = configProvider.getConfiguration();
            shouldCreate = configuration.shouldAutoCheckIn() || configuration.shouldAlertOnCheckIn() || configuration.shouldSilentReportOnCheckIn();
        } else if (transitionType == 2) {
            Configuration configuration = configProvider.getConfiguration();
            shouldCreate = configuration.shouldAutoCheckout() || configuration.shouldAlertOnCheckout() || configuration.shouldSilentReportOnCheckout();
        }

        return shouldCreate ?
                new TaskGeofence(
                        taskId,
                        wayPointId,
                        latitude,
                        longitude,
                        radius,
                        transitionType,
                        isSilent) :
                null;
    }


}
