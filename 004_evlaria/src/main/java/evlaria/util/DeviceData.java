/*
 * Builds a flat JSON object describing the device build and the host app's package and version
 * name, read again on each call.
 */
package evlaria.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * The device and app the SDK runs on, as sent with reports.
 */
public final class DeviceData {
    private DeviceData() {
    }

    @NonNull
    public static JsonObject getDeviceDataJson(@NonNull Context context) {
        JsonObject json = new JsonObject();
        json.addProperty("manufacturer", Build.MANUFACTURER);
        json.addProperty("model", Build.MODEL);
        json.addProperty("os_version", Build.VERSION.RELEASE);
        json.addProperty("sdk_int", Build.VERSION.SDK_INT);
        json.addProperty("app_package", context.getPackageName());
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.addProperty("app_version", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The key is still added on a failed lookup, so receivers always find app_version.
            json.addProperty("app_version", "");
        }
        return json;
    }
}
