/*
 * Maps a Location, possibly null, to the closest waypoint id, and reports the active waypoint id.
 */
package evlaria.providers;

import android.location.Location;

import androidx.annotation.Nullable;

public interface LocationWaypointProvider {

    long getClosestWaypointId(@Nullable Location location);

    long getActiveWaypointId();
}
