/*
 * Drives every SDK handle through one host lifecycle. Constructing the handles starts the host's
 * service, which the test then creates and starts by hand, because Robolectric only records
 * started services. The handles are then started, two synchronizations run, and the test waits for
 * at least three fixes and two alerts before printing and stopping everything. The closing
 * assertions check the first fix's latitude, the first alert's name, a successful sync and that
 * the service stored the app's package name.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import com.telmeno.helpers.SettingsStore;
import com.telmeno.models.NaoAlert;
import com.telmeno.naosdk.api.TBEACONSTATE;
import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;
import com.telmeno.naosdk.api.external.NAOBeaconProximityHandle;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOBeaconReportingHandle;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOLocationHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example host app (the start): creates each SDK handle with the key "emulator", runs the service
 * they start, starts the handles, prints what the listeners receive for a few seconds (KML fixes,
 * fired alerts, sensor requests, synchronization) and stops them.
 * Run: mvn -q -pl 012_telmeno test -Dtest=EmulatorHost
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorHost extends HostSupport {

    @Test
    public void run() throws Exception {
        NAOLocationHandle location = new NAOLocationHandle(app, HostService.class, "emulator", locationListener, sensorsListener);
        NAOGeofencingHandle geofencing = new NAOGeofencingHandle(app, HostService.class, "emulator", geofencingListener, sensorsListener);
        NAOAnalyticsHandle analytics = new NAOAnalyticsHandle(app, HostService.class, "emulator",
                (code, message) -> events.add("analytics error " + code + " " + message), sensorsListener);
        NAOBeaconProximityHandle proximity = new NAOBeaconProximityHandle(app, HostService.class, "emulator", new NAOBeaconProximityListener() {
            public void onProximityChange(TBEACONSTATE state, String beaconId) { events.add("proximity " + beaconId + " " + state); }
            public void onBeaconRange(int rssi, String beaconId) { events.add("range " + beaconId + " " + rssi); }
            public void onError(NAOERRORCODE code, String message) { events.add("proximity error " + code); }
        }, sensorsListener);
        NAOBeaconReportingHandle reporting = new NAOBeaconReportingHandle(app, HostService.class, "emulator",
                (code, message) -> events.add("reporting error " + code), sensorsListener);

        // Android runs the service the handles started: the host's NaoServiceManager.
        Robolectric.buildService(HostService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Read right after the service starts and before any handle is started, to show that the
        // service itself stored the app name under this settings key.
        System.out.println("host service records app " + SettingsStore.getInstance().getString("[logger]app_name"));

        assertTrue(location.start());
        assertTrue(geofencing.start());
        assertTrue(analytics.start());
        assertTrue(proximity.start());
        assertTrue(reporting.start());
        // Printed here and again after stop, to show that the geofence receiver comes and goes
        // with the handles.
        System.out.println("geofence receiver registered: " + geofenceReceiverRegistered());
        location.synchronizeData(syncListener);
        reporting.synchronizeData(syncListener);

        // Waits up to 15 s and ignores the result. The loops print whatever arrived, and the final
        // assertions decide pass or fail.
        await(() -> fixes.size() >= 3 && alerts.size() >= 2, 15000);
        for (Location fix : fixes) System.out.println("fix: " + fix);
        for (NaoAlert alert : alerts) System.out.println("alert: " + alert.getName() + " - " + alert.getContent());
        for (String event : events) System.out.println("event: " + event);

        location.stop();
        geofencing.stop();
        analytics.stop();
        proximity.stop();
        reporting.stop();
        // A fixed 100 ms pause (the condition is never true) so that stop work can finish before
        // the receiver is checked again.
        await(() -> false, 100);
        System.out.println("geofence receiver registered after stop: " + geofenceReceiverRegistered());

        assertEquals(48.8582, fixes.get(0).getLatitude(), 1e-6);
        assertEquals("Welcome", alerts.get(0).getName());
        assertTrue(events.contains("sync ok"));
        // Checked after stop as well, so the stored app name must outlive the handles.
        assertEquals(app.getPackageName(), SettingsStore.getInstance().getString("[logger]app_name"));
    }
}
