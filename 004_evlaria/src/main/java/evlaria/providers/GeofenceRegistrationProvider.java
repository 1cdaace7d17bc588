/*
 * Registers a list of BringgGeofence objects, or subtypes, in one call.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.location.geofence.BringgGeofence;

import java.util.List;

public interface GeofenceRegistrationProvider {

    void addGeofences(@NonNull List<? extends BringgGeofence> geofences);
}
