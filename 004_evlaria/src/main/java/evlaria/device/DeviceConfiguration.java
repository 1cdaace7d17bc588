/*
 * Base for one tracked device setting. startTracking hands over the worker Handler, scheduleReport
 * posts a check onto it, and report sends this object through the reporter. A non-null handler is
 * what makes an instance active, and stopTracking clears it, so posted checks that run afterwards
 * skip the report.
 */
package evlaria.device;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

public abstract class DeviceConfiguration {
    private static final String LOG_TAG = "DeviceConfiguration";
    public static final String UNKNOWN = "unknown";

    public final DeviceConfigurationReporterApi reporter;
    public Handler handler;
    public long lastReport;

    public DeviceConfiguration(@NonNull DeviceConfigurationReporterApi reporterApi){
        this.reporter = reporterApi;
    }

    public void startTracking(@NonNull Handler handler){
        this.handler = handler;
    }

    public void stopTracking(){
        handler = null;
    }

    public abstract JsonObject toJson();

    public abstract boolean needReport();

    public void scheduleReport(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isActive() && needReport()) {
                    report();
                }
            }
        });
    }

    @WorkerThread
    public void report() {
        // Stamped before sending, whatever the reporter returns. NetworkDeviceConfiguration's
        // needReport measures its five-minute limit from this value.
        lastReport =  System.currentTimeMillis();
        BringgLog.info(LOG_TAG, "reportDeviceConfiguration:" + this.toString());
        reporter.reportDeviceConfiguration(this);
    }

    public boolean isActive(){
        return handler != null;
    }
}
