/*
 * Builds a JSON snapshot of the app's permission state: every permission the package requests,
 * mapped to whether it is granted, plus flags for notifications being enabled and for drawing
 * overlays. `startTracking` stores the handler and schedules one report. Nothing here listens for
 * permission changes, so the values reflect the moment `toJson` or `toString` is called. Each of
 * those calls rebuilds the object from the `PackageManager`.
 */
package evlaria.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

public class PermissionDeviceConfiguration extends DeviceConfiguration {

    public static final String TAG = "PermissionDeviceConfiguration";

    public final Context context;

    public PermissionDeviceConfiguration(Context context, DeviceConfigurationReporterApi deviceConfigurationReporter) {
        super(deviceConfigurationReporter);
        this.context = context;
    }

    @Override
    public void startTracking(@NonNull Handler looperHandler) {
        handler = looperHandler;
        scheduleReport();
    }

    @Override
    public JsonObject toJson() {
        return buildPermissionJson();
    }

    @NonNull
    public JsonObject buildPermissionJson() {
        JsonObject ans = new JsonObject();
        try {
            JsonObject permissions = new JsonObject();
            // The names array and the flags array are read separately but line up index by index,
            // so `requestedPermissionsFlags[i]` describes `requestedPermissions[i]`.
            String[] requestedPermissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            int[] requestedPermissionsFlags = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissionsFlags;
            for (int index = 0; index < requestedPermissions.length; index++) {
                String item = requestedPermissions[index];
                // Grant state is a single bit, so a flags value that includes
                // `REQUESTED_PERMISSION_GRANTED` yields true and any value without that bit yields
                // false.
                permissions.addProperty(item, (requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);
            }
            permissions.addProperty("Notification", NotificationManagerCompat.from(context).areNotificationsEnabled());
            boolean canDrawOverlays = true;
            // `Settings.canDrawOverlays` exists only from API 23 (M), so older versions keep the
            // default of true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(context);
            }
            permissions.addProperty("CanDrawOverlays", canDrawOverlays);
            ans.add("permission", permissions);
        } catch (PackageManager.NameNotFoundException e) {
            BringgLog.error(TAG, "Error:" + e.getMessage());
            ans.addProperty("permission", "Error:" + e.getMessage());
        }
        return ans;
    }

    @Override
    public String toString() {
        // Re-queries the `PackageManager` on every call rather than reusing an earlier result.
        return buildPermissionJson().toString();
    }

    @Override
    public boolean needReport() {
        return true;
    }
}
