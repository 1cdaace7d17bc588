package com.telmeno.naosdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.telmeno.geofencing.ApiClientState;
import com.telmeno.helpers.SettingsStore;
import com.telmeno.models.Beacon;
import com.telmeno.models.NaoAlert;
import com.telmeno.models.Region;
import com.telmeno.naosdk.api.StandInServiceManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServiceHandle;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.managers.NaoServiceHolder;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.sensors.WifiSensor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: a fresh SDK state per test (the SDK keeps process-wide
 * singletons), a host service, listeners that record what they get, and a main-looper wait.
 */
public abstract class HostSupport {

    /** The host app's service that the handles start. */
    public static class HostService extends NaoServiceManager {
    }

    /**
     * The SDK holders of the tests before, kept reachable: a collected holder's finalizer stops
     * its sensors, and the Wifi sensor's stop clears the receiver flags that all instances share.
     */
    private static final List<Object> earlierHolders = new ArrayList<Object>();

    protected Application app;
    protected final List<String> events = new CopyOnWriteArrayList<String>();
    protected final List<Location> fixes = new CopyOnWriteArrayList<Location>();
    protected final List<NaoAlert> alerts = new CopyOnWriteArrayList<NaoAlert>();

    /** Starts each test as a fresh app process would: no SDK singletons, no sensor left registered. */
    @Before
    public void resetSdk() throws Exception {
        earlierHolders.add(ReflectionHelpers.getStaticField(NaoServiceHolder.class, "instance"));
        ReflectionHelpers.setStaticField(NaoServiceHolder.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiSensor.class, "scanReceiverRegistered", false);
        ReflectionHelpers.setStaticField(WifiSensor.class, "supplicantReceiverRegistered", false);
        ReflectionHelpers.setStaticField(WifiSensor.class, "networkReceiverRegistered", false);
        NaoAlert.alerts.clear();
        Region.allRegions.clear();
        Beacon.beacons.clear();
        app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance().setContext(app);
    }

    /**
     * The OS geofencing's connection attempt runs on a Play services thread; it has to end within
     * its test, as a late one reads the next test's app.
     */
    @After
    public void awaitGeofencingConnection() throws Exception {
        if (NaoServiceHolder.getInstance() == null) return;
        Object manager = ReflectionHelpers.getField(engine(), "androidGeofencing");
        Object registerer = ReflectionHelpers.getField(manager, "geofenceController");
        if (ReflectionHelpers.getField(registerer, "client") == null) return;
        assertTrue("geofencing connection still running", await(
                () -> ReflectionHelpers.getField(manager, "apiClientState") != ApiClientState.ApiClientUnknown, 10000));
    }

    protected StandInServiceManager engine() {
        return (StandInServiceManager) NaoServiceHolder.getInstance().serviceManager;
    }

    protected static Object providerOf(NAOServiceHandle<?> handle) {
        return ReflectionHelpers.getField(handle, "provider");
    }

    /** Whether the SDK's receiver of the OS geofence transitions is registered. */
    protected boolean geofenceReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("com.telmeno.naosdk.ENTER_GEOFENCE")
                    && wrapper.getIntentFilter().hasAction("com.telmeno.naosdk.EXIT_GEOFENCE")) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    protected static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    protected final NAOSensorsListener sensorsListener = new NAOSensorsListener() {
        public void requiresCompassCalibration() { events.add("compass"); }
        public void requiresWifiOn() { events.add("wifi on?"); }
        public void requiresBLEOn() { events.add("ble on?"); }
        public void requiresLocationOn() { events.add("location on?"); }
    };

    protected final NAOSyncListener syncListener = new NAOSyncListener() {
        public void onSynchronizationSuccess() { events.add("sync ok"); }
        public void onSynchronizationFailure(String message) { events.add("sync failed: " + message); }
    };

    protected final NAOLocationListener locationListener = new NAOLocationListener() {
        public void onLocationChanged(Location location) { fixes.add(location); }
        public void onLocationStatusChanged(int status) { events.add("status " + status); }
        public void onEnterSite(String site) { events.add("enter site " + site); }
        public void onExitSite(String site) { events.add("exit site " + site); }
        public void onError(NAOERRORCODE code, String message) { events.add("error " + code + " " + message); }
    };

    protected final NAOGeofencingListener geofencingListener = new NAOGeofencingListener() {
        public void onFireNaoAlert(NaoAlert alert) { alerts.add(alert); }
        public void onError(NAOERRORCODE code, String message) { events.add("error " + code + " " + message); }
    };
}
