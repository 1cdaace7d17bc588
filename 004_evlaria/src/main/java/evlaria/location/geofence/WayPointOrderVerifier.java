/*
 * Decides whether a triggered waypoint was reached while earlier waypoints were still open, and
 * reports those skipped waypoints through WaypointApi.missedWayPoints. Outside route mode, only
 * waypoints within the triggered task are checked. In route mode, allowed and accepted tasks
 * earlier in the accepted-task list are checked first, and then the triggered task itself. A
 * waypoint counts as open when it is neither done nor resolved, where resolved means checked in or
 * having an ongoing smart alert in the GeofenceProvider.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.WaypointApi;
import evlaria.logging.BringgLog;
import evlaria.models.Task;
import evlaria.models.Waypoint;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WayPointOrderVerifier {
    @NonNull
    public final ConfigProvider configProvider;

    @NonNull
    public final GeofenceProvider geofenceProvider;

    @NonNull
    public final WaypointApi waypointApi;

    private final static String TAG = "WayPointOrderVerifier";

    public WayPointOrderVerifier(
            @NonNull ConfigProvider configProvider,
            @NonNull GeofenceProvider geofenceProvider,
            @NonNull WaypointApi waypointApi) {
        this.configProvider = configProvider;
        this.geofenceProvider = geofenceProvider;
        this.waypointApi = waypointApi;
    }

    /**
     * Returns true only when the triggered waypoint lies at a later position than the task's
     * current one and some waypoint at a lower position is still open. For example, with current
     * position 1, triggered position 3 and an open waypoint at position 2, the result is true. A
     * missing current waypoint, the same waypoint, or an earlier triggered position all give
     * false.
     */
    public boolean isOutOfOrder(@NonNull Task task, @NonNull Waypoint triggeredWayPoint) {
        Waypoint currentWayPoint = task.getCurrentWayPoint();
        if (currentWayPoint == null) {
            return false;
        }
        if (currentWayPoint.getId() == triggeredWayPoint.getId()) {
            // its the same
            return false;
        }
        if (triggeredWayPoint.getPosition() > currentWayPoint.getPosition()) {
            for (Waypoint wayPoint : task.getWayPoints()) {
                // The loop stops at the first waypoint whose position is at or past the triggered
                // one, so it relies on getWayPoints listing waypoints in position order.
                if (wayPoint.getPosition() >= triggeredWayPoint.getPosition()) {
                    break;
                }

                if (!wayPoint.isDone() && !isWayPointResolved(wayPoint)) {
                    // The wayPoint before the triggered one is not done yet, so it means that the triggered one is out of order.
                    return true;
                }
            }
        }

        return false;
    }

    public void checkOrderOfTask(@NonNull TaskProvider taskProvider, @NonNull Task triggeredTask, @NonNull Waypoint triggeredWayPoint) {
        if (configProvider.getConfiguration().isRouteMode()) {
            List<? extends Task> acceptedTasks = taskProvider.getAcceptedTasks();
            boolean isOutOfOrder = false;
            // Only tasks before the triggered task in the accepted list are inspected. The loop
            // ends when it reaches the triggered task's id.
            for (Task task : acceptedTasks) {
                if (task.getId() == triggeredTask.getId()) {
                    break;
                }

                // an earlier allowed and accepted task whose current waypoint is still open makes the trigger out of order
                if (configProvider.getConfiguration().isAllowed(task) && task.isAccepted()) {
                    Waypoint task_waiting_wayPoint = task.getCurrentWayPoint();
                    if (task_waiting_wayPoint != null) {
                        if (!task_waiting_wayPoint.isDone() && !isWayPointResolved(task_waiting_wayPoint)) {
                            isOutOfOrder = true;
                            break;
                        }
                    }
                }

            }

            if (isOutOfOrder) {
                // The whole accepted list is passed in, and reportMissedWayPoints stops after the
                // triggered task, so open waypoints of every earlier task are collected.
                reportMissedWayPoints(triggeredWayPoint.getTaskId(), triggeredWayPoint.getId(), acceptedTasks);
            } else {
                // check if the waypoint is out of order within the triggered task
                if (isOutOfOrder(triggeredTask, triggeredWayPoint)) {
                    long triggeredWayPointId = triggeredWayPoint.getId();
                    reportMissedWayPoints(triggeredTask.getId(), triggeredWayPointId, Collections.singletonList(triggeredTask));
                }
            }
        } else {
            if (isOutOfOrder(triggeredTask, triggeredWayPoint)) {
                long triggeredWayPointId = triggeredWayPoint.getId();
                reportMissedWayPoints(triggeredTask.getId(), triggeredWayPointId, Collections.singletonList(triggeredTask));
            }
        }
    }

    /**
     * Treating a waypoint with an ongoing smart alert as resolved keeps a detection that is still
     * in progress from being reported as missed.
     */
    public final boolean isWayPointResolved(@NonNull Waypoint waypoint){
        return waypoint.isCheckedIn() || geofenceProvider.hasOngoingSmartAlert(waypoint.getId());
    }

    /**
     * Walks tasks in list order up to and including taskId. In each available task it collects ids
     * of waypoints before triggeredWayPointId that are not checked in, not done and not set to
     * ignore auto check-out. In earlier tasks the triggered id never matches, so all of their
     * qualifying waypoints are collected.
     */
    public final void reportMissedWayPoints(long taskId,
                                       long triggeredWayPointId,
                                       @NonNull List<? extends Task> tasks) {
        BringgLog.info(TAG, "waypointId " + triggeredWayPointId + " was missed");

        Set<Long> missedWayPointIds_Set = new LinkedHashSet<>();
        for (Task task : tasks) {
            if (task.isAvailable()) {
                Set<Long> wPoint_Set = new LinkedHashSet<>();
                // A triggered waypoint id of 0 collects nothing from any task, so no report is
                // sent.
                if (triggeredWayPointId != 0L) {
                    Iterator<? extends Waypoint> iterator = task.getWayPoints().iterator();
                    Waypoint waypoint = iterator.hasNext() ? iterator.next() : null;
                    boolean iterate = waypoint != null;
                    while (iterate) {
                        if (waypoint == null || waypoint.getId() == triggeredWayPointId) {
                            break;
                        }

                        if (!waypoint.isCheckedIn() && !waypoint.isDone() && !waypoint.isIgnoreAutoCheckout()) {
                            wPoint_Set.add(waypoint.getId());
                        }

                        if (iterator.hasNext()){
                            waypoint = iterator.next();
                            iterate = true;
                        }else{
                            iterate = false;
                        }
                    }
                }
                missedWayPointIds_Set.addAll(wPoint_Set);
            }

            // This id check runs even for unavailable tasks, so reaching the triggered task ends
            // the walk regardless. If taskId is absent from the list, every task is walked.
            if (task.getId() == taskId) {
                break;
            }
        }

        if (!missedWayPointIds_Set.isEmpty()) {
            // The LinkedHashSet removes duplicate ids and keeps the order of discovery. That order
            // carries into the long array, and an empty set sends no request.
            long[] missedWayPointIds = new long[missedWayPointIds_Set.size()];
            ArrayList<Long> array = new ArrayList<>(missedWayPointIds_Set);
            for (int i = 0; i < missedWayPointIds_Set.size(); i++) {
                missedWayPointIds[i] = array.get(i);
            }
            waypointApi.missedWayPoints(missedWayPointIds);
        }
    }

}
