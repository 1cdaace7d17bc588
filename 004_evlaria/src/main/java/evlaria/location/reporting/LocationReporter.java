/*
 * Sends a device location to the backend over one of two paths. When the real-time connection is
 * up, the location is packed into a LocationReportData and sent at once. Otherwise it goes through
 * the HTTP ApiManager on a background AsyncTask. Only one HTTP report may be in flight at a time:
 * a report that arrives while one is running is logged and dropped, not queued. The running task
 * clears the reportTask field when it finishes or is cancelled, which allows the next HTTP report.
 */
package evlaria.location.reporting;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import evlaria.connection.http.api.ApiManager;
import evlaria.connection.realtime.BringgRealTimeConnection;
import evlaria.logging.DriverSDKLogger;
import evlaria.models.LocationReportData;

public class LocationReporter {

    private final ApiManager apiManager;
    private final BringgRealTimeConnection realTimeConnection;
    /**
     * Non-null only while an HTTP report is running. AsyncTask calls back on the main thread, so
     * it is cleared there from onPostExecute or onCancelled.
     */
    private ReportLocationTask reportTask;

    public LocationReporter(ApiManager api, BringgRealTimeConnection realTimeConnection) {
        this.apiManager = api;
        this.realTimeConnection = realTimeConnection;
    }

    public void reportLocation(Location location) {
        if (realTimeConnection.isConnected()) {
            realTimeConnection.reportLocation(buildLocationReportData(location));
        } else if (reportTask != null) {
            // The location is dropped here, not deferred, so a fix that arrives during a slow HTTP
            // call is lost.
            DriverSDKLogger.onError("report location", "report already in progress");
        } else {
            // The callback ignores the result, so a failed update frees the slot just as a
            // successful one does.
            reportTask = new ReportLocationTask(apiManager, location, new ReportLocationTask.ReportCompletionCallback() {
                @Override
                public void onComplete() {
                    reportTask = null;
                }
            });
            reportTask.execute();
        }

    }

    private LocationReportData buildLocationReportData(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float accuracy = location.getAccuracy();
        long time = location.getTime();
        return new LocationReportData.Builder().setLat(lat).setLng(lng).setAccuracy(accuracy).setTime(time).setSecondsSinceLastLocation(getSecondsSinceLastReport()).setBattery(0).build();
    }

    private long getSecondsSinceLastReport() {
        return 0;
    }

    /**
     * A static nested class, so it holds no reference to the reporter; the completion callback is
     * its only way back.
     */
    private static class ReportLocationTask extends AsyncTask<Void, Void, Boolean> {

        private ApiManager apiManager;
        private Location location;
        private ReportCompletionCallback callback;


        ReportLocationTask(ApiManager apiManager, Location location, ReportCompletionCallback callback) {
            this.apiManager = apiManager;
            this.location = location;
            this.callback = callback;
        }

        protected Boolean updateLocationInBackground(Void... params) {
            // Runs on the AsyncTask worker thread and sends the platform SDK level as a string
            // with the fix.
            return apiManager.updateLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    location.getTime(), 0, String.valueOf(Build.VERSION.SDK_INT));
        }

        protected void notifyCompletion(Boolean result) {
            callback.onComplete();
        }

        @Override
        protected void onCancelled() {
            callback.onComplete();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return updateLocationInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyCompletion(result);
        }

        interface ReportCompletionCallback {
            void onComplete();
        }
    }
}
