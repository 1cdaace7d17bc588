package evlaria.location.beacon;

import static org.junit.Assert.assertEquals;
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

/** Home beacon enter, range and exit through the AltBeacon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BeaconEventsTest {
    private static final String HOME_BEACON = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void enterRangeAndExitOfTheHomeBeacon() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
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
        BeaconManager device = BeaconManager.getInstanceForApplication(context);
        Beacon home = new Beacon(Arrays.asList(Identifier.parse(HOME_BEACON), Identifier.parse("1"), Identifier.parse("2")), 1.5);
        Beacon other = new Beacon(Arrays.asList(Identifier.parse("00000000-0000-0000-0000-000000000001"), Identifier.parse("1"), Identifier.parse("2")), 0.5);

        device.scanned(Collections.singletonList(other));
        device.scanned(Arrays.asList(other, home));
        device.scanned(Collections.singletonList(home));
        device.scanned(Collections.emptyList());

        assertEquals(Arrays.asList("enter " + HOME_BEACON, "exit " + HOME_BEACON), events);
        assertEquals(HOME_BEACON, manager.getBeaconDetails().getBeaconId());
        assertEquals(1.5, manager.getBeaconDetails().getDistance(), 0.001);
    }
}
