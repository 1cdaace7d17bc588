package evlaria.connection.http.api;

import androidx.annotation.Nullable;

import evlaria.models.Vehicle;

import java.util.List;

/**
 * The merchant's vehicles, and which one the driver drives.
 */
public interface VehiclesApi {
    /** The vehicles, or null when they could not be had. */
    @Nullable
    List<Vehicle> getVehicles();

    /** Assigns the vehicle to the driver; false when the server refused. */
    boolean updateVehicle(long vehicleId);
}
