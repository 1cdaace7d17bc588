/*
 * Contract for reading the current user activity type and parking state.
 */
package evlaria.location.parking_detection;

import androidx.annotation.NonNull;

public interface ParkingActivityProvider {
    int getCurrentUserActivityType();

    @NonNull
    ParkingState getCurrentParkingState();
}
