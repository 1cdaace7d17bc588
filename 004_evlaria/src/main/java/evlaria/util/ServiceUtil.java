/*
 * Looks up the running-service record for a given Service class by comparing its fully qualified
 * class name. It returns the first match, or null when nothing matches.
 */
package evlaria.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ServiceUtil {
    @Nullable
    public static ActivityManager.RunningServiceInfo getRunningServiceInfo(
            @NonNull final Context context,
            @NonNull final Class<? extends Service> service
    ) {
        final ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo
                    : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.getName().equals(serviceInfo.service.getClassName())) {
                    return serviceInfo;
                }
            }
        }

        return null;
    }
}
