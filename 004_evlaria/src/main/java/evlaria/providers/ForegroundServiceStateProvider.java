/*
 * Checks whether a given Service is running in the foreground, using ServiceUtil's running-service
 * lookup. Subclasses implement isForegroundServiceRunning by passing their own service class and
 * the stored context to the static helper.
 */
package evlaria.providers;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;
import evlaria.util.ServiceUtil;

public abstract class ForegroundServiceStateProvider {

    @NonNull
    public final Context context;

    public ForegroundServiceStateProvider(@NonNull Context context) {
        this.context = context;
    }

    public abstract boolean isForegroundServiceRunning();

    /**
     * A service that is not found yields false. The started flag feeds only the log line; the
     * result is the foreground flag alone.
     */
    public static boolean isForegroundServiceRunning(@NonNull Context context, @NonNull Class<? extends Service> clazz) {
        ActivityManager.RunningServiceInfo runningServiceInfo = ServiceUtil.getRunningServiceInfo(context, clazz);
        boolean found = runningServiceInfo != null;
        boolean started = found && runningServiceInfo.started;
        boolean foreground = found && runningServiceInfo.foreground;
        BringgLog.info("ForegroundServiceStateProvider", "serviceClass=" + clazz.getSimpleName() + ", runningServiceFound=" + found + ", started=" + started + ", foreground=" + foreground);
        return foreground;
    }

}
