/*
 * add stores geofences by request id, the clear methods drop task geofences by waypoint or task
 * id, and onLocationChanged moves each location onto the computation executor, where track runs.
 * track compares the distance from the location to each geofence centre with that geofence's
 * radius and records the side in insideById. Both maps are concurrent, so add and clear can run on
 * other threads while track iterates. A geofence can fire only from its second location onward,
 * because its first sample only seeds the remembered side.
 */
package evlaria.location.regiondetection;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationListener;

import evlaria.location.geofence.BringgGeofence;
import evlaria.location.geofence.TaskGeofence;
import evlaria.util.Executors;
import evlaria.util.LocationUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the registered geofences with the device's own locations, so a transition the platform's
 * geofencing misses is still found: a geofence whose side changed between two locations in the
 * direction it watches is handed to the region monitor.
 */
public class WaypointLocationTracker implements LocationListener {
    @NonNull public final RegionMonitor regionMonitor;
    @NonNull public final Executors executors;
    /**
     * Keyed by request id. Adding a geofence whose id is already present replaces the earlier
     * entry but keeps its remembered side in insideById.
     */
    @NonNull public final Map<String, BringgGeofence> geofences = new ConcurrentHashMap<>();
    /** Whether the last location was inside each geofence. */
    @NonNull public final Map<String, Boolean> insideById = new ConcurrentHashMap<>();

    public WaypointLocationTracker(@NonNull RegionMonitor regionMonitor, @NonNull Executors executors) {
        this.regionMonitor = regionMonitor;
        this.executors = executors;
    }

    public void add(@NonNull Collection<? extends BringgGeofence> added) {
        for (BringgGeofence geofence : added) {
            geofences.put(geofence.getRequestId(), geofence);
        }
    }

    /**
     * Only task geofences can match this filter or the task filter below; every other kind of
     * geofence is always kept.
     */
    public void clearWaypoint(long wayPointId) {
        removeIf(geofence -> geofence.isTaskGeofence() && ((TaskGeofence) geofence).getWayPointId() == wayPointId);
    }

    public void clearTask(long taskId) {
        removeIf(geofence -> geofence.isTaskGeofence() && ((TaskGeofence) geofence).getTaskId() == taskId);
    }

    /**
     * Removes entries through the values iterator, which a ConcurrentHashMap allows during
     * concurrent use. It also drops their inside flags, so a geofence re-added later starts fresh
     * instead of being compared with a stale side.
     */
    private void removeIf(@NonNull java.util.function.Predicate<BringgGeofence> filter) {
        Iterator<BringgGeofence> iterator = geofences.values().iterator();
        while (iterator.hasNext()) {
            BringgGeofence geofence = iterator.next();
            if (filter.test(geofence)) {
                iterator.remove();
                insideById.remove(geofence.getRequestId());
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        executors.computation().execute(() -> track(location));
    }

    public void track(@NonNull Location location) {
        for (BringgGeofence geofence : geofences.values()) {
            // The test is strictly less than the radius, so a location exactly on the boundary
            // counts as outside.
            boolean inside = LocationUtil.distanceBetween(location, geofence.getLatitude(), geofence.getLongitude()) < geofence.getRadius();
            Boolean wasInside = insideById.put(geofence.getRequestId(), inside);
            // Skips the first sample for a geofence (put returned null) and any sample on the same
            // side. For example, outside then inside on a geofence without an enter transition
            // fires nothing, but the stored side still becomes inside.
            if (wasInside == null || wasInside == inside) continue;
            if ((inside && geofence.isEnterTransition()) || (!inside && geofence.isExitTransition())) {
                // The monitor receives the result of gpsGeofence for this geofence, not the
                // tracked object itself.
                regionMonitor.onGeofenceTriggered(BringgGeofence.gpsGeofence(geofence));
            }
        }
    }
}
