/*
 * Turns platform locations into LocationReportData with accuracy, battery level and the time since
 * the last report, then sends them or keeps them as history. reportLocations prefers the real-time
 * connection. Otherwise it copies the list and sends over HTTP on the API's network executor, one
 * location at a time. batchLocation only appends to history, and reportLocationHistory drains it.
 * A failed HTTP send puts the unsent rest back at the head of history for the next drain.
 */
package evlaria.contents;

import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.connection.http.api.ApiManager;
import evlaria.connection.realtime.ReportableLocationRealTime;
import evlaria.content.polling.PollingUserStateProvider;
import evlaria.location.locationreport.LocationReportInfo;
import evlaria.location.updates.LocationUpdater;
import evlaria.logging.BringgLog;
import evlaria.models.LocationReportData;
import evlaria.providers.BatteryStateProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Sends the driver's locations to the server: over the real-time connection while it is connected,
 * otherwise over HTTP. Batched locations wait as location history until it is reported.
 */
public class ReportLocationProvider implements LocationUpdater {
    private static final String TAG = "ReportLocationProvider";

    @NonNull public final ApiManager api;
    @NonNull public final ReportableLocationRealTime realTime;
    @NonNull public final BatteryStateProvider batteryStateProvider;
    @NonNull public final PollingUserStateProvider userStateProvider;
    /**
     * This is not final: setReporterInfo replaces it, and toReportData reads the current value at
     * each conversion.
     */
    @NonNull public LocationReportInfo reporterInfo;
    /** Batched locations not reported yet. */
    @NonNull public final List<LocationReportData> history = Collections.synchronizedList(new ArrayList<>());

    public ReportLocationProvider(@NonNull ApiManager api, @NonNull ReportableLocationRealTime realTime,
                                  @NonNull BatteryStateProvider batteryStateProvider,
                                  @NonNull PollingUserStateProvider userStateProvider,
                                  @NonNull LocationReportInfo reporterInfo) {
        this.api = api;
        this.realTime = realTime;
        this.batteryStateProvider = batteryStateProvider;
        this.userStateProvider = userStateProvider;
        this.reporterInfo = reporterInfo;
    }

    public void setReporterInfo(@NonNull LocationReportInfo reporterInfo) {
        this.reporterInfo = reporterInfo;
    }

    @NonNull
    public LocationReportData toReportData(@NonNull Location location) {
        return new LocationReportData.Builder()
                .setLat(location.getLatitude())
                .setLng(location.getLongitude())
                .setAccuracy(location.getAccuracy())
                .setTime(location.getTime())
                .setSecondsSinceLastLocation(reporterInfo.getSecondsSinceLastLocationReport())
                .setBattery(batteryStateProvider.getBatteryState().getLevel())
                .build();
    }

    @Override
    public void reportLocation(@NonNull Location location, @Nullable LongSparseArray<Long> batchItems) {
        // A single location takes the same path as a collection, so the login and connection
        // checks apply to it too.
        reportLocations(Collections.singletonList(toReportData(location)));
    }

    @Override
    public void reportLocations(@NonNull Collection<LocationReportData> reportDataCollection) {
        // Without a logged-in user the locations are dropped, not kept in history.
        if (!userStateProvider.isAuthenticated()) {
            BringgLog.warn(TAG, "not reporting locations, the user is not logged in");
            return;
        }
        if (realTime.isConnected()) {
            // The real-time call gives no success flag here, so locations sent this way are never
            // put back in history.
            for (LocationReportData data : reportDataCollection) realTime.reportLocation(data);
            return;
        }
        // The collection is copied so that later changes by the caller cannot affect the
        // background send.
        List<LocationReportData> reports = new ArrayList<>(reportDataCollection);
        api.executors.network().execute(() -> send(reports));
    }

    @Override
    public void batchLocation(@NonNull Location location, @Nullable LongSparseArray<Long> batchItems) {
        history.add(toReportData(location));
    }

    /** Reports the batched locations, oldest first. */
    public void reportLocationHistory() {
        List<LocationReportData> pending;
        // Copying and clearing under the list's own lock means a location added on another thread
        // goes into this drain or the next one, and cannot be lost between the copy and the clear.
        synchronized (history) {
            pending = new ArrayList<>(history);
            history.clear();
        }
        if (!pending.isEmpty()) reportLocations(pending);
    }

    /** Sends over HTTP; what the server did not take goes back to the history. */
    private void send(@NonNull List<LocationReportData> reports) {
        for (int i = 0; i < reports.size(); i++) {
            LocationReportData data = reports.get(i);
            if (!api.updateLocation(data.lat, data.lng, data.accuracy, data.time, data.battery, String.valueOf(Build.VERSION.SDK_INT))) {
                // If the third of five reports fails, indices 2 to 4 are put back at index 0 in
                // their order, ahead of newer history; sending stops at the first failure.
                history.addAll(0, reports.subList(i, reports.size()));
                return;
            }
        }
    }
}
