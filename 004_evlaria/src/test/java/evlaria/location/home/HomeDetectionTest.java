/*
 * Tests home detection through a LocationStack built from a configuration JSON with one home team,
 * then fed location fixes with moveTo. Each test checks the HomeBaseGeofenceManager state right
 * after the fixes, and then waits for the got_home and left_home posts the stack recorded. The
 * first test reaches home by GPS and leaves in a vehicle. The second has a home with a beacon
 * configured: it stays at NEAR_HOME until a Wi-Fi scan shows a network that matches the team's
 * network_name_regex. reports turns both posted paths into short strings so a whole sequence can
 * be compared at once.
 */
package evlaria.location.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evlaria.driver.SdkHost;
import evlaria.location.LocationStack;

/**
 * The driver gets home and leaves it, as the locations show and the smart alerts confirm,
 * or as the home's Wi-Fi network shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDetectionTest {
    /**
     * These equal the lat and lng of the home team in both tests' configurations, so every moveTo
     * here is placed around the home itself.
     */
    private static final double LAT = 32.0, LNG = 34.7;

    /** The home reports the SDK sent: "got_home <type> <home>", "left_home <type> <home>". */
    private static List<String> reports(LocationStack stack) {
        // Every got_home post is added before every left_home post, so the order of the list
        // follows the path and not the time of sending.
        List<String> reports = new ArrayList<>();
        for (String path : new String[]{"/user/got_home", "/user/left_home"}) {
            for (JsonObject body : stack.posted(path)) {
                // substring(6) cuts the six characters of "/user/"; for example, a post to
                // "/user/got_home" with type "gps" and team_id 41 becomes "got_home gps 41".
                reports.add(path.substring(6) + " " + body.get("type").getAsString() + " " + body.get("team_id").getAsLong());
            }
        }
        return reports;
    }

    @Test
    public void gotHomeAndLeftWhenDrivingAway() throws Exception {
        try (LocationStack stack = new LocationStack("{\"teams\":[{\"id\":41,\"lat\":32.0,\"lng\":34.7}],"
                + "\"smart_alert_config\":{\"min_interval_for_algorithm_run_ms\":5000}}")) {
            HomeBaseGeofenceManager homeManager = stack.client.homeBaseGeofenceManager;
            stack.moveTo(LAT, LNG, 40, 0, 0);
            stack.moveTo(LAT, LNG, 20, 0, 1);
            stack.moveTo(LAT, LNG, 10, 0, 5);
            stack.moveTo(LAT, LNG, 5, 0, 1);
            // The state is checked without waiting, so the manager has already moved to AT_HOME by
            // the time the fourth fix returns.
            assertEquals(HomeState.AT_HOME, homeManager.getHomeState());

            // A vehicle activity at confidence 90, followed by fixes moving away, is what this
            // test expects to end in a left_home report of type "geofence".
            LocationStack.recognize(DetectedActivity.IN_VEHICLE, 90);
            stack.moveTo(LAT, LNG, 0, 300, 1);
            stack.moveTo(LAT, LNG, 0, 450, 5);
            stack.moveTo(LAT, LNG, 0, 600, 1);

            assertEquals(HomeState.OUTSIDE_HOME, homeManager.getHomeState());
            // The posts arrive asynchronously, so the test waits for both before it compares them;
            // comparing earlier could see only the got_home line.
            SdkHost.await(() -> reports(stack).size() == 2);
            assertEquals(Arrays.asList("got_home gps 41", "left_home geofence 41"), reports(stack));
        }
    }

    @Test
    public void gotHomeWhenTheHomeWifiNetworkShows() throws Exception {
        try (LocationStack stack = new LocationStack("{\"teams\":[{\"id\":42,\"lat\":32.0,\"lng\":34.7,"
                + "\"beacon_config\":{\"beacon_ids\":[\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\"]},"
                + "\"wifi_detection_config\":{\"use_wifi_to_detect_got_home\":true,\"network_name_regex\":\"Depot.*\"}}],"
                + "\"smart_alert_config\":{\"min_interval_for_algorithm_run_ms\":5000}}")) {
            HomeBaseGeofenceManager homeManager = stack.client.homeBaseGeofenceManager;
            WifiManager wifi = (WifiManager) stack.host.app.getSystemService(Context.WIFI_SERVICE);
            // The first scan shows only "Cafe", which does not match "Depot.*", so Wi-Fi cannot
            // confirm home while the driver is inside the geofence.
            shadowOf(wifi).setScanResults(Collections.singletonList(
                    ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:01", "", -60, 2412)));

            stack.moveTo(LAT, LNG, 40, 0, 0);
            stack.moveTo(LAT, LNG, 10, 0, 1);
            stack.moveTo(LAT, LNG, 5, 0, 5);
            stack.moveTo(LAT, LNG, 5, 5, 1);
            // a beacon home waits for its beacon (or Wi-Fi): the geofence alone only brings the driver near
            assertEquals(HomeState.NEAR_HOME, homeManager.getHomeState());
            assertTrue(reports(stack).isEmpty());

            shadowOf(wifi).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:01", "", -60, 2412),
                    ShadowScanResult.newInstance("Depot-Main", "00:11:22:33:44:02", "", -50, 2412)));
            HomeWifiDetector wifiDetector = (HomeWifiDetector) homeManager.wifiDetector;
            // Idling the detector's own handler looper for 30 seconds runs the scans it has
            // scheduled, and the new results now include "Depot-Main", which matches the regex.
            shadowOf(wifiDetector.wifiDetector.handler.getLooper()).idleFor(Duration.ofSeconds(30));

            assertEquals(HomeState.AT_HOME, homeManager.getHomeState());
            SdkHost.await(() -> !reports(stack).isEmpty());
            // Exactly one report is sent, and its type is "wifi", so the geofence stage earlier
            // sent no got_home of its own.
            assertEquals(Collections.singletonList("got_home wifi 42"), reports(stack));
        }
    }
}
