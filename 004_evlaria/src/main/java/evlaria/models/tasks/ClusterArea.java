/*
 * Builds one cluster from a list of tasks, taking each task's first or last waypoint depending on
 * the pickup flag. It keeps the task ids, the first task's run id, the earliest nonzero start time
 * and the lowest task status. setStatus then pushes a status to each stop that is not done. The
 * inventory methods gather items across all the stops.
 */
package evlaria.models.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.InventoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasks near each other grouped to be done as one: the pickup stops (first waypoints) or the
 * drop-off stops (last waypoints) of its tasks.
 */
public class ClusterArea implements evlaria.models.Cluster {
    /** Ids of the waypoints that stand for clusters: negative, each new cluster one lower. */
    public static long CLUSTER_WAYPOINT_CURRENT_INDEX = -1;

    private final boolean pickup;
    @NonNull
    private final long[] taskIds;
    @NonNull
    private final Waypoint[] wayPoints;
    private final long runId;
    private final long startedTime;
    private int status;

    public ClusterArea(@NonNull List<Task> tasks, boolean pickup) {
        this.pickup = pickup;
        this.taskIds = new long[tasks.size()];
        List<Waypoint> stops = new ArrayList<>();
        long firstStart = 0;
        // Starts at the largest int so that the first task's status replaces it; an empty list
        // gets status 0 below instead.
        int lowestStatus = Integer.MAX_VALUE;
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            taskIds[i] = task.getId();
            Waypoint stop = pickup ? task.getFirstWayPoint() : task.getLastWayPoint();
            // A task without that waypoint adds no stop, so wayPoints can be shorter than taskIds.
            if (stop != null) stops.add(stop);
            // Zero means not started and is skipped. For start times 0, 500 and 300 the result is
            // 300.
            if (task.getStartTime() != 0 && (firstStart == 0 || task.getStartTime() < firstStart)) firstStart = task.getStartTime();
            lowestStatus = Math.min(lowestStatus, task.getStatus());
        }
        this.wayPoints = stops.toArray(new Waypoint[0]);
        // Only the first task's run id is read.
        this.runId = tasks.isEmpty() ? 0 : tasks.get(0).getRunId();
        this.startedTime = firstStart;
        this.status = tasks.isEmpty() ? 0 : lowestStatus;
    }

    public boolean isPickup() {
        return pickup;
    }

    public long getRunId() {
        return runId;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        // Stops that are already done keep their status, and each Waypoint applies its own mapping
        // from task status to stop status.
        for (Waypoint waypoint : wayPoints) {
            if (!waypoint.isDone()) waypoint.setStatus(status);
        }
    }

    public boolean isDone() {
        return status == Task.Status.STATUS_DONE;
    }

    @NonNull
    public long[] getTaskIds() {
        return taskIds;
    }

    @NonNull
    public Waypoint[] getWayPoints() {
        return wayPoints;
    }

    @NonNull
    /** Puts the given copy of a cluster waypoint in place of the one with its id. */
    public void updateWaypoint(@NonNull Waypoint waypoint) {
        for (int i = 0; i < wayPoints.length; i++) {
            // Replaces the entry in the array that getWayPoints returns, so anyone holding that
            // array sees the new copy.
            if (wayPoints[i].getId() == waypoint.getId()) wayPoints[i] = waypoint;
        }
    }

    public long[] getWayPointIds() {
        long[] ids = new long[wayPoints.length];
        for (int i = 0; i < wayPoints.length; i++) ids[i] = wayPoints[i].getId();
        return ids;
    }

    @Nullable
    public Waypoint getWayPointById(long id) {
        for (Waypoint waypoint : wayPoints) {
            if (waypoint.getId() == id) return waypoint;
        }
        return null;
    }

    /** The root items of all the cluster's stops. */
    @NonNull
    public List<InventoryItem> getInventoryItems() {
        List<InventoryItem> items = new ArrayList<>();
        for (Waypoint waypoint : wayPoints) items.addAll(waypoint.getInventories());
        return items;
    }

    @NonNull
    public List<InventoryItem> getFlattenedInventories() {
        List<InventoryItem> items = new ArrayList<>();
        for (Waypoint waypoint : wayPoints) items.addAll(waypoint.getFlattenedInventoryList());
        return items;
    }

    public boolean hasInventoryWithApprovalRequired() {
        for (Waypoint waypoint : wayPoints) {
            // A stop with no items does not count, even if it requires approval.
            if (waypoint.hasInventories() && waypoint.isMustApproveInventory()) return true;
        }
        return false;
    }

    public boolean isAllInventoryRejected(long waypointId) {
        Waypoint waypoint = getWayPointById(waypointId);
        // An id that is not among the cluster's stops gives false.
        return waypoint != null && waypoint.isAllInventoryRejected();
    }
}
