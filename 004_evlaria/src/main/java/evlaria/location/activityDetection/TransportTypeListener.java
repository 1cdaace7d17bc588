package evlaria.location.activityDetection;

import androidx.annotation.NonNull;

import evlaria.connection.NetworkResult;
import evlaria.content.ResultCallback;
import evlaria.models.enums.TransportType;

/**
 * Reports the way of moving the user chose (driving, walking, ...) to the server.
 */
public interface TransportTypeListener {
    void reportUserTransportType(@NonNull TransportType transportType, @NonNull ResultCallback<NetworkResult> callback);
}
