package evlaria.location.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import evlaria.location.LocationStack;
import evlaria.location.geofence.HomeGeofence;

/**
 * The driver gets home and leaves it, as the home geofence and the following locations confirm,
 * or as the home's Wi-Fi network shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDetectionTest {
    private static final double LAT = 32.0, LNG = 34.7;

    private static HomeGeofence enterGeofence(LocationStack stack) {
        for (HomeGeofence geofence : stack.homeManager.getHomeGeofences()) {
            if (stack.homeManager.isEnteredHomeGeofence(geofence.getRequestId())) return geofence;
        }
        throw new AssertionError("no home enter geofence");
    }

    @Test
    public void gotHomeByGeofenceAndLeftWhenDrivingAway() throws Exception {
        LocationStack stack = new LocationStack("{\"teams\":[{\"id\":41,\"lat\":32.0,\"lng\":34.7}]}", null);

        stack.moveTo(LAT, LNG, 40, 0, 0);
        // the platform's geofencing reports the home geofence entered (as the SDK client hands it on)
        stack.smartAlertManager.onGeofenceTriggered(enterGeofence(stack));
        stack.moveTo(LAT, LNG, 20, 0, 15);
        assertEquals(HomeState.OUTSIDE_HOME, stack.homeManager.getHomeState());
        stack.moveTo(LAT, LNG, 10, 0, 15);
        assertEquals(HomeState.AT_HOME, stack.homeManager.getHomeState());

        stack.activity = 0; // DetectedActivity.IN_VEHICLE
        stack.moveTo(LAT, LNG, 0, 300, 30);
        assertEquals(HomeState.AT_HOME, stack.homeManager.getHomeState());
        stack.moveTo(LAT, LNG, 0, 450, 15);

        assertEquals(HomeState.OUTSIDE_HOME, stack.homeManager.getHomeState());
        assertEquals(Arrays.asList("got_home geofence 41", "left_home geofence 41"), stack.events);
    }

    @Test
    public void gotHomeWhenTheHomeWifiNetworkShows() throws Exception {
        LocationStack stack = new LocationStack("{\"teams\":[{\"id\":42,\"lat\":32.0,\"lng\":34.7,"
                + "\"beacon_config\":{\"beacon_ids\":[\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\"]},"
                + "\"wifi_detection_config\":{\"use_wifi_to_detect_got_home\":true,\"network_name_regex\":\"Depot.*\"}}]}", null);
        WifiManager wifi = (WifiManager) stack.context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:01", "", -60, 2412)));

        stack.moveTo(LAT, LNG, 10, 0, 0);
        stack.smartAlertManager.onGeofenceTriggered(enterGeofence(stack));
        stack.moveTo(LAT, LNG, 5, 0, 15);
        stack.moveTo(LAT, LNG, 5, 5, 15);
        // a beacon home waits for its beacon (or Wi-Fi): the geofence alone only brings the driver near
        assertEquals(HomeState.NEAR_HOME, stack.homeManager.getHomeState());
        assertEquals("beacon scan 42", stack.events.get(0));
        assertFalse(stack.events.toString().contains("got_home"));

        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:01", "", -60, 2412),
                ShadowScanResult.newInstance("Depot-Main", "00:11:22:33:44:02", "", -50, 2412)));
        HomeWifiDetector wifiDetector = (HomeWifiDetector) stack.homeManager.wifiDetector;
        shadowOf(wifiDetector.wifiDetector.handler.getLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(HomeState.AT_HOME, stack.homeManager.getHomeState());
        assertEquals("got_home wifi 42", stack.events.get(stack.events.size() - 1));
    }
}
