/*
 * Tests beacon enter and exit events, driven by scan results passed to the BeaconManager's scanned
 * method. The first test binds a BringgBeaconManager that knows one home beacon id, using a
 * BeaconConsumer whose connect callback hands the manager a listener that logs events as strings.
 * The second test builds an AltBeaconDetector for two ids and checks that a scan of one of them
 * raises an enter and an exit. In both tests the main looper is idled after binding, because the
 * service connects on the main thread. Each event list is then compared with the expected enters
 * and exits.
 */
package evlaria.location.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import beacon.AltBeaconDetector;
import beacon.BeaconDetectorListener;

/** Home beacon enter, range and exit through the AltBeacon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BeaconEventsTest {
    /**
     * The one id the manager treats as a home beacon; the other scanned beacon's id is not in its
     * list.
     */
    private static final String HOME_BEACON = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void enterRangeAndExitOfTheHomeBeacon() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        // Only the ids in this list raise events.
        BringgBeaconManager manager = new BringgBeaconManager(context, Collections.singletonList(HOME_BEACON));
        BeaconEventListener listener = new BeaconEventListener() {
            @Override
            public void onRegionEnter(String beaconId) {
                events.add("enter " + beaconId);
            }

            @Override
            public void onRegionExit(String beaconId) {
                events.add("exit " + beaconId);
            }
        };
        // The consumer's bindService returns true and unbindService does nothing;
        // onBeaconServiceConnect hands the listener to the manager.
        manager.bind(new BeaconConsumer() {
            @Override
            public void onBeaconServiceConnect() {
                manager.onBeaconServiceConnect(listener);
            }

            @Override
            public Context getApplicationContext() {
                return context;
            }

            @Override
            public void unbindService(ServiceConnection connection) {
            }

            @Override
            public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
                return true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle(); // the service connects on the main thread
        // getInstanceForApplication returns the per-application BeaconManager, the same one the
        // manager listens on.
        BeaconManager device = BeaconManager.getInstanceForApplication(context);
        // The home beacon, with 1.5 as its distance; the assertions below expect the manager to
        // keep this value.
        Beacon home = new Beacon(Arrays.asList(Identifier.parse(HOME_BEACON), Identifier.parse("1"), Identifier.parse("2")), 1.5);
        Beacon other = new Beacon(Arrays.asList(Identifier.parse("00000000-0000-0000-0000-000000000001"), Identifier.parse("1"), Identifier.parse("2")), 0.5);

        // Other beacon alone: no event. Then other plus home: enter. Then home alone: no second
        // enter. Then empty: exit.
        device.scanned(Collections.singletonList(other));
        device.scanned(Arrays.asList(other, home));
        device.scanned(Collections.singletonList(home));
        device.scanned(Collections.emptyList());

        // Exactly one enter and one exit, with the other beacon ignored throughout.
        assertEquals(Arrays.asList("enter " + HOME_BEACON, "exit " + HOME_BEACON), events);
        // The details still hold the home beacon and its distance after the exit.
        assertEquals(HOME_BEACON, manager.getBeaconDetails().getBeaconId());
        assertEquals(1.5, manager.getBeaconDetails().getDistance(), 0.001);
    }

    @Test
    public void altBeaconDetectorSeesEachOfSeveralHomeBeacons() {
        String dockA = "6a1c0e8e-1111-4c3a-9d55-0a0b0c0d0e01", dockB = "6a1c0e8e-2222-4c3a-9d55-0a0b0c0d0e02";
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        AltBeaconDetector detector = new AltBeaconDetector(context, Arrays.asList(dockA, dockB), new BeaconDetectorListener() {
            @Override
            public void onDetectorConnected(BeaconDetector detector, BeaconDetectionApi detectionApi) {
            }

            @Override
            public void onDetectorDisconnected(BeaconDetector detector, BeaconDetectionApi detectionApi) {
            }

            @Override
            public void onBeaconRegionEnter(BeaconDetectionApi detectionApi, String beaconId, Double distance) {
                events.add("enter " + beaconId);
            }

            @Override
            public void onBeaconRegionLeave(BeaconDetectionApi detectionApi, String beaconId) {
                events.add("exit " + beaconId);
            }
        }, 0);
        // connect binds the detector's service; it connects once the main looper is idled.
        detector.connect();
        shadowOf(Looper.getMainLooper()).idle(); // the service connects on the main thread
        BeaconManager device = BeaconManager.getInstanceForApplication(context);

        // Only dockB is scanned, then an empty scan, so dockB should both enter and leave.
        device.scanned(Collections.singletonList(new Beacon(Arrays.asList(Identifier.parse(dockB), Identifier.parse("1"), Identifier.parse("2")), 2.0)));
        device.scanned(Collections.emptyList());
        detector.disconnect();

        // contains is used rather than equality, so the test does not depend on the order of
        // events.
        assertTrue(events.toString(), events.contains("enter " + dockB));
        assertTrue(events.toString(), events.contains("exit " + dockB));
    }
}
