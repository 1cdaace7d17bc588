/*
 * Declares two arrival calls: computing a DistanceMatrix between two coordinate pairs, which may
 * be null, and sending duration, distance, optional matrix JSON and a last-update flag home.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.DistanceMatrix;


/**
 * The driver's estimated arrival home.
 */
public interface ETAApi {
    @Nullable
    DistanceMatrix calcETAToDestination(double srcLat, double srcLng, double destLat, double destLng);

    void sendETAToHome(long durationSeconds, long distanceMeters, @Nullable String distanceMatrixJson,
                       boolean isLastUpdate, @NonNull ResponseCallback callback);
}
