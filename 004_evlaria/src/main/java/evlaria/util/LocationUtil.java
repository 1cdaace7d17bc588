package evlaria.util;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Task;
import evlaria.models.Waypoint;

/**
 * Distances between coordinates, in meters.
 */
public final class LocationUtil {
    private LocationUtil() {
    }

    /** A coordinate is valid when set (not 0) and a number. */
    public static boolean isValidCoordinate(double value) {
        return value != 0 && !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static float distanceBetween(@NonNull Location location, double lat, double lng) {
        return distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng);
    }

    public static boolean isWithinDistance(@NonNull Waypoint waypoint, double lat, double lng, double radius) {
        return isValidCoordinate(waypoint.getLat()) && isValidCoordinate(waypoint.getLng())
                && distanceBetween(waypoint.getLat(), waypoint.getLng(), lat, lng) <= radius;
    }

    /**
     * Whether the location is within the radius of the task's current way point, or, when
     * currentWayPointOnly is false, of any of its way points.
     */
    public static boolean isWithinDistance(@NonNull Task task, @Nullable Location location, double radius, boolean currentWayPointOnly) {
        if (location == null) return false;
        if (currentWayPointOnly) {
            Waypoint current = task.getCurrentWayPoint();
            return current != null && isWithinDistance(current, location.getLatitude(), location.getLongitude(), radius);
        }
        for (Waypoint waypoint : task.getWayPoints()) {
            if (isWithinDistance(waypoint, location.getLatitude(), location.getLongitude(), radius)) return true;
        }
        return false;
    }
}
