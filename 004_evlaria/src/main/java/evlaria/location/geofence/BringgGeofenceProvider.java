/*
 * Keeps a local index of registered geofences and passes add and remove requests on to a request
 * manager and a waypoint location tracker. Three maps are kept in step: request id to geofence,
 * waypoint id to request id (task geofences only), and each geofence's getId() value to its set of
 * request ids. The register methods only forward to the manager and the tracker. In this class the
 * index changes only in onGeofenceAdded, onGeofenceRemoved and onGeofencesCleared, and the request
 * manager is built with this object as its status monitor. The removal methods always clear the
 * tracker, then ask the manager to drop only the geofences that shouldRemoveGeofence approves.
 */
package evlaria.location.geofence;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.DebuggingHomeDetectionListener;
import evlaria.location.regiondetection.SmartAlertContainer;
import evlaria.location.regiondetection.WaypointLocationTracker;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.util.ext.StringExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BringgGeofenceProvider implements GeofenceProvider, GeofenceStatusMonitor {
    @NonNull
    public final GeofenceRequestManager requestManager;
    public final Set<DebuggingHomeDetectionListener> homeDetectionListeners = new HashSet<>();
    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public final WaypointLocationTracker locationTracker;
    public final SmartAlertContainer smartAlertContainer;
    /**
     * Holds one request id per waypoint, so a later task geofence for the same waypoint overwrites
     * the earlier one and becomes the one that waypoint lookups find.
     */
    public HashMap<Long, String> geofenceIdByWayPoint = new HashMap<>();
    /**
     * Each value is a set backed by a ConcurrentHashMap. A key is removed as soon as its set
     * becomes empty.
     */
    public Map<Long, Set<String>> geofenceIdsByTask = new ConcurrentHashMap<>();
    public Map<String, BringgGeofence> geofencesById = new ConcurrentHashMap<>();

    public BringgGeofenceProvider(@NonNull Context context,
                                  @NonNull ConfigProvider configProvider,
                                  @NonNull SmartAlertContainer smartAlertContainer,
                                  @NonNull WaypointLocationTracker locationTracker,
                                  @NonNull GeofenceErrorCallback errorCallback) {
        this.configProvider = configProvider;
        this.smartAlertContainer = smartAlertContainer;
        this.locationTracker = locationTracker;
        this.requestManager = new GeofenceRequestManager(context, this, errorCallback);
    }

    @Override
    public void onGeofenceAdded(@NonNull BringgGeofence geofence) {
        String requestId = geofence.getRequestId();
        // Read before the new geofence is stored so that an equal re-add can be told apart from a
        // changed geofence under the same request id.
        BringgGeofence oldGeofence = geofencesById.get(requestId);
        long taskId = geofence.getId();
        if (geofence.isTaskGeofence()) {
            TaskGeofence taskGeofence = (TaskGeofence) geofence;
            long geofenceTaskId = taskGeofence.getTaskId();
            long wayPointId = taskGeofence.getWayPointId();
            // Runs before the equality check, so even an unchanged re-add points the waypoint at
            // this request id again.
            geofenceIdByWayPoint.put(wayPointId, requestId);
            String message = "adding for task: " + geofenceTaskId + " [" + geofence.getTransitionType() + "]";
        }
        // An equal duplicate stops here: listeners are not notified and the task index is left
        // unchanged.
        if (oldGeofence != null && oldGeofence.equals(geofence)) {
            String message = "geofence " + taskId + " [" + geofence.getTransitionType() + "] exists";
            return;
        }
        // A geofence that differs from the stored one under the same request id replaces it.
        geofencesById.put(requestId, geofence);
        for (DebuggingHomeDetectionListener listener : homeDetectionListeners) {
            listener.onGeofencesChanged(geofencesById.values());
        }
        // A geofence with id 0 is still stored and reported to listeners but never indexed by
        // task, so removeGeofencesForTask can never find it.
        if (taskId == 0) {
            //No point of putting item without taskId to persist
            BringgLog.error("BringgGeofenceProvider", "onGeofenceAdded failed, id=0");
            return;
        }
        // The set is created lazily when the first geofence arrives for that id.
        if (!geofenceIdsByTask.containsKey(taskId)) {
            geofenceIdsByTask.put(taskId, Collections.newSetFromMap(new ConcurrentHashMap<>()));
        }
        geofenceIdsByTask.get(taskId).add(requestId);
    }

    @Override
    public void onGeofenceRemoved(@NonNull String geofenceId) {
        // The container is told before the lookup, so it is notified even for ids this index does
        // not know.
        smartAlertContainer.onGeofenceRemoved(geofenceId);

        BringgGeofence geofence = geofencesById.remove(geofenceId);
        if (geofence != null) {
            BringgLog.debug("BringgGeofenceProvider", "removing id: " + geofenceId + " transition type: " + geofence.getTransitionType());
            long id = geofence.getId();
            if (geofence.isTaskGeofence()) {
                TaskGeofence taskGeofence = (TaskGeofence) geofence;
                long wayPointId = taskGeofence.getWayPointId();
                // The mapping is cleared only if it still points at this geofence. For example, if
                // waypoint 7 moved from "a" to "b", removing "a" leaves 7 mapped to "b".
                if (geofenceId.equals(geofenceIdByWayPoint.get(wayPointId))) {
                    geofenceIdByWayPoint.remove(wayPointId);
                }
            }
            if (geofenceIdsByTask.containsKey(id)) {
                geofenceIdsByTask.get(id).remove(geofenceId);
                // Empty sets are dropped so that containsKey only matches ids that still have
                // geofences.
                if (geofenceIdsByTask.get(id).isEmpty()) {
                    geofenceIdsByTask.remove(id);
                }
            }
        } else {
            BringgLog.debug("BringgGeofenceProvider", "geofence with id " + geofenceId + "not found");
        }
    }

    @Override
    public void onGeofencesCleared() {
        geofencesById.clear();
        geofenceIdByWayPoint.clear();
        smartAlertContainer.clear();
        geofenceIdsByTask.clear();
    }

    @Override
    public TaskGeofence getGeofenceOfWayPoint(long wayPointId) {
        // Returns null when the waypoint has no mapping or the stored geofence is not a task
        // geofence.
        String geofenceId = geofenceIdByWayPoint.get(wayPointId);
        if (geofenceId == null) {
            return null;
        }
        BringgGeofence geofence = geofencesById.get(geofenceId);
        if (!geofence.isTaskGeofence()) {
            return null;
        }
        return (TaskGeofence) geofence;
    }

    @Override
    public BringgGeofence getGeofenceById(@NonNull String requestId) {
        return geofencesById.get(requestId);
    }

    @Override
    public void registerGeofences(@NonNull List<? extends BringgGeofence> geofences) {
        // An empty list reaches neither the manager nor the tracker.
        if (geofences.isEmpty()) {
            return;
        }
        requestManager.addGeofences(geofences);
        locationTracker.add(geofences);
    }

    @Override
    public void registerGeofence(@NonNull TaskGeofence geofence) {
        requestManager.addGeofence(geofence);
        locationTracker.add(Collections.<BringgGeofence>singletonList(geofence));
    }

    @Override
    public boolean hasOngoingSmartAlert(long wayPointId) {
        // Returns false when no geofence is mapped to the waypoint. Otherwise the answer comes
        // from the smart alert container for that request id.
        if (!geofenceIdByWayPoint.containsKey(wayPointId)) {
            return false;
        }
        String geofenceId = geofenceIdByWayPoint.get(wayPointId);
        return smartAlertContainer.hasOngoingAlert(geofenceId);
    }

    @Override
    public void removeSilentGeofence(long wayPointId) {
        // Unlike removeGeofencesForWayPoint, this method skips shouldRemoveGeofence and removes
        // the mapped geofence whatever its type or the silent-report settings.
        locationTracker.clearWaypoint(wayPointId);

        String geofenceId = geofenceIdByWayPoint.get(wayPointId);
        if (geofenceId != null) {
            requestManager.removeGeofences(Collections.singletonList(geofenceId));
        }
    }

    @Override
    public void removeGeofencesForWayPoint(long wayPointId) {
        // The tracker is cleared even when the geofence itself is kept below.
        locationTracker.clearWaypoint(wayPointId);

        String geofenceId = geofenceIdByWayPoint.get(wayPointId);
        if (!shouldRemoveGeofence(geofenceId)) {
            return;
        }

        requestManager.removeGeofences(Collections.singletonList(geofenceId));
    }

    @Override
    public void removeGeofencesForTask(long taskId) {
        locationTracker.clearTask(taskId);

        Collection<String> geofenceIds;
        Set<String> taskGeofenceIds = geofenceIdsByTask.get(taskId);
        if (taskGeofenceIds == null) {
            geofenceIds = Collections.emptyList();
        } else {
            // The ids are copied so that later changes to the live concurrent set do not affect
            // this loop.
            geofenceIds = new ArrayList<>(taskGeofenceIds);
        }

        List<String> activeGeofenceIds = new LinkedList<>();
        for (String requestId : geofenceIds) {
            if (shouldRemoveGeofence(requestId)) {
                activeGeofenceIds.add(requestId);
            }
        }

        // The manager is not called when no geofence qualifies for removal.
        if (activeGeofenceIds.isEmpty()) {
            return;
        }

        requestManager.removeGeofences(activeGeofenceIds);
    }

    @Override
    @NonNull
    public Collection<String> getCurrentGeofenceIds() {
        // These ids come from the request manager's active set rather than the local index, so
        // they can differ from getCurrentGeofences.
        return Collections.unmodifiableSet(requestManager.activeGeofences.keySet());
    }

    @Override
    public int getCurrentGeofenceCount() {
        return requestManager.activeGeofences.size();
    }

    @Override
    public String printCurrentGeofenceIds() {
        return requestManager.printCurrentGeofenceIds();
    }

    public void addDebuggingHomeDetectionListener(DebuggingHomeDetectionListener listener) {
        homeDetectionListeners.add(listener);
    }

    public void removeDebuggingHomeDetectionListener(DebuggingHomeDetectionListener listener) {
        homeDetectionListeners.remove(listener);
    }

    @NonNull
    @Override
    public Collection<BringgGeofence> getCurrentGeofences() {
        // Returns a read-only snapshot, so later adds and removes are not reflected in it.
        return Collections.unmodifiableList(new ArrayList<>(geofencesById.values()));
    }

    /**
     * Should remove all the geofences from the regiondetection.
     */
    public void removeAllGeofences() {
        requestManager.removeAllGeofences();
    }

    /**
     * Returns false for a null or empty id, an unknown id, or a home geofence. It also returns
     * false for an enter geofence while silent check-in reporting is on, and for an exit geofence
     * while silent checkout reporting is on, so those stay registered; for example, an exit
     * geofence with silent checkout on is kept. Every other case returns true.
     */
    public final boolean shouldRemoveGeofence(@Nullable String geofenceId) {
        if (StringExtensions.isNullOrEmpty(geofenceId)) {
            return false;
        }

        BringgGeofence geofence = geofencesById.get(geofenceId);
        if (geofence == null || geofence.isHomeGeofence()) {
            return false;
        }

        if (geofence.isEnterTransition() && configProvider.getConfiguration().shouldSilentReportOnCheckIn()) {
            return false;
        }
        if (geofence.isExitTransition() && configProvider.getConfiguration().shouldSilentReportOnCheckout()) {
            return false;
        }
        return true;
    }
}
