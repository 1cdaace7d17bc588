package evlaria;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Asks the host app for runtime permissions the SDK needs (the host shows the prompt), and tells
 * which location permissions are still missing.
 */
public interface PermissionVerifier {
    void requestPermissionWithResult(@NonNull Context context, int requestStringId,
                                     @Nullable OnPermissionsResultListener resultListener, @NonNull String... permissions);

    void requestPermission(@NonNull Context context, int requestStringId, @NonNull String... permissions);

    @NonNull
    String[] getPendingLocationPermissions(@NonNull Context context);

    interface OnPermissionsResultListener {
        /** Called with the permissions that were not granted (empty when all were). */
        void onRequestPermissionsResult(@NonNull List<String> permissionsNotGranted);
    }
}
