/*
 * Builds the transition intent Play services would deliver, a marshalled geofence for site 101
 * plus a transition type, and feeds it straight to the geofencing service. One test maps enter,
 * dwell, exit and error intents to broadcasts. The other sets up a host with a launcher activity
 * and only a service process, then checks that starting a handle registers the OS geofence and
 * that an entry creates a recovery location handle. It finally drives a site entry to see first
 * the default and then a custom wake-up notification.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.telmeno.naosdk.api.external.NAOBeaconReportingHandle;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.controllers.AndroidGeofencingRegisterer;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.managers.AndroidGeofencingManager;
import com.telmeno.naosdk.managers.NaoLocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * OS geofence transitions reach the SDK through AndroidGeofencingService; an entry while the app
 * is not running starts a recovery location, and reaching the site shows the wake-up
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceWakeUpTest extends HostSupport {

    /**
     * shown is static so the test can read the count whichever instance the SDK calls.
     */
    public static class QuietNotifier extends NAOWakeUpNotifier {
        static int shown;

        @Override
        public void showNotification() {
            shown++;
        }
    }

    /** The transition intent Play services hands to the registered service. */
    private Intent transition(int type) {
        // Transition types 3 is enter plus exit (1 | 2), on a 150 m circle; request id 101 matches
        // the site in the emulator data.
        Geofence geofence = new Geofence.Builder().setRequestId("101").setCircularRegion(48.8582, 2.2945, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(app, AndroidGeofencingService.class)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private void deliver(Intent intent) {
        // handleIntent runs synchronously, so any broadcast is recorded before the call returns.
        Robolectric.buildIntentService(AndroidGeofencingService.class, intent).create().handleIntent();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void transitionsBecomeBroadcasts() {
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        deliver(transition(Geofence.GEOFENCE_TRANSITION_DWELL));
        deliver(transition(Geofence.GEOFENCE_TRANSITION_EXIT));
        // An intent carrying only an error code produces no broadcast, so four deliveries yield
        // three actions.
        deliver(new Intent(app, AndroidGeofencingService.class).putExtra("gms_error_code", 1000));
        // Dwell is reported as an entry, which is why ENTER_GEOFENCE appears twice.
        assertEquals(List.of("com.telmeno.naosdk.ENTER_GEOFENCE", "com.telmeno.naosdk.ENTER_GEOFENCE",
                "com.telmeno.naosdk.EXIT_GEOFENCE"), broadcasts());
    }

    @Test
    public void openHandleWatchesSitesAndEntryStartsRecovery() throws Exception {
        // The host app: a launcher activity, a location handle once opened (it saves the key), and
        // only its service process running.
        ComponentName launcher = new ComponentName(app, "com.example.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        new NAOLocationHandle(app, HostService.class, "emulator", locationListener, sensorsListener);
        // A process of the app's package at service importance makes the app look not in the
        // foreground, the case in which an entry starts recovery.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        // The first handle to open starts the OS geofencing of the key's sites (app.json: site 101).
        NAOBeaconReportingHandle reporting = new NAOBeaconReportingHandle(app, HostService.class, "emulator",
                (code, message) -> events.add("error " + code), sensorsListener);
        // Constructing the handles does not register the receiver; starting one does.
        assertFalse(geofenceReceiverRegistered());
        reporting.start();
        assertTrue(geofenceReceiverRegistered());
        // Reflection reaches the engine's geofencing manager, its registerer and the list it
        // registers, to check that the emulator data yields exactly site 101.
        AndroidGeofencingManager manager = ReflectionHelpers.getField(engine(), "androidGeofencing");
        AndroidGeofencingRegisterer registerer = ReflectionHelpers.getField(manager, "geofenceController");
        List<Geofence> sites = ReflectionHelpers.getField(registerer, "geofences");
        assertEquals(1, sites.size());
        assertEquals("101", sites.get(0).getRequestId());

        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        // The recovery handle is polled for up to one second rather than read at once.
        assertTrue(await(() -> ReflectionHelpers.getField(manager, "locationHandle") != null, 1000));

        // The engine's site entry on the recovery handle shows the wake-up notification.
        NAOLocationHandle recovery = ReflectionHelpers.getField(manager, "locationHandle");
        ((NaoLocationClient) providerOf(recovery)).onEnterSite("101");
        // Running the main looper's queued tasks lets the notification be posted before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Entering Geofence", shadowOf(notification).getContentTitle());
        // The notification's content intent must open the launcher activity registered above.
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        // A notifier class set by the app replaces the default one.
        NAOServicesConfig.setWakeUpNotifier(app, new QuietNotifier());
        ((NaoLocationClient) providerOf(recovery)).onEnterSite("101");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the second entry went through QuietNotifier, so one call is expected.
        assertEquals(1, QuietNotifier.shown);

        // Closing the last handle stops the geofencing.
        reporting.stop();
        assertFalse(geofenceReceiverRegistered());
    }
}
