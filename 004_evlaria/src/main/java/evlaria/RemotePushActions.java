package evlaria;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.callbacks.ResponseCallback;

/**
 * Registers the device's push token with the server.
 */
public interface RemotePushActions {
    void registerToPushNotificationService(@NonNull String token, @NonNull String bundleId,
                                           @Nullable ResponseCallback callback);
}
