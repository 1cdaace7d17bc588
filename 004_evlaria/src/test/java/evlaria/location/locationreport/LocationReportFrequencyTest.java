/*
 * Wires a SimpleLocationReporter by hand and checks which location fixes reach a test server. Each
 * stack.locate fix reaches reporter.onLocation through the stack's location manager listener. The
 * reporter uses a LocationReportFrequencyChooser and a LocationBlocker tied to the home manager to
 * decide what to send, and sends through ReportLocationProvider to the API of a ServerConnection.
 * The real-time channel is stubbed as disconnected, so every report has to take the API path. The
 * tests compare the times of the fixes they expect to be sent with the times the server received.
 */
package evlaria.location.locationreport;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import androidx.collection.LongSparseArray;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evlaria.connection.realtime.ReportableLocationRealTime;
import evlaria.content.polling.PollingUserStateProvider;
import evlaria.contents.ReportLocationProvider;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.LocationStack;
import evlaria.location.ServerConnection;
import evlaria.location.locationreport.block.LocationBlocker;
import evlaria.location.updates.LocationUpdateParams;
import evlaria.models.LocationReportData;
import evlaria.providers.TaskProvider;
import evlaria.reporting.EventReport;

/**
 * The driver's locations reach the server at the configured interval (those in between are not
 * sent), on movement, and not while at home until the longest time between reports has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportFrequencyTest {
    private static final double HOME_LAT = 32.0, HOME_LNG = 34.7;
    /**
     * A battery at 80 percent and discharging; each received location is asserted to carry this 80
     * in its "battery" field.
     */
    private final BatteryState battery = new BatteryState(80, new ChargingState(android.os.BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
    /**
     * This channel claims it is never connected and throws if it is used anyway, so any attempt to
     * report over real-time fails the test.
     */
    private final ReportableLocationRealTime offline = new ReportableLocationRealTime() {
        @Override
        public void reportLocation(LocationReportData data) {
            throw new AssertionError("not connected");
        }

        @Override
        public boolean isConnected() {
            return false;
        }
    };
    /**
     * The proxy returns a Boolean for any method: true for isAuthenticated and isOnShift, false
     * for any other boolean method, so the provider sees a logged-in user on shift.
     */
    private final PollingUserStateProvider loggedInOnShift = (PollingUserStateProvider) Proxy.newProxyInstance(
            PollingUserStateProvider.class.getClassLoader(), new Class[]{PollingUserStateProvider.class},
            (proxy, method, args) -> method.getName().equals("isAuthenticated") || method.getName().equals("isOnShift"));
    /**
     * Every boolean method answers false and every other method answers null, so the reporter sees
     * no tasks.
     */
    private final TaskProvider tasks = (TaskProvider) Proxy.newProxyInstance(TaskProvider.class.getClassLoader(),
            new Class[]{TaskProvider.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

    /** Reports the stack's fixes through a reporter wired to the provider as the SDK client wires them. */
    private void report(LocationStack stack, LocationBlocker blocker, ReportLocationProvider reportLocationProvider) {
        // The battery supplier, the home manager and the disconnected channel are the same ones
        // the provider was given, so the chooser and the provider see the same state.
        SimpleLocationReporter reporter = new SimpleLocationReporter(blocker, reportLocationProvider,
                new LocationReportFrequencyChooser(stack.client, () -> battery, stack.client.homeBaseGeofenceManager),
                () -> true, stack.client, offline, tasks);
        // The provider gets its reporter before the listener is registered, so it is already
        // linked when the first fix arrives.
        reportLocationProvider.setReporterInfo(reporter);
        reporter.setUpdateParams(new LocationUpdateParams(10_000, 10_000, 30_000, 100, 60_000, false));
        // Each fix is passed with an empty LongSparseArray, so onLocation gets no extra data along
        // with the location.
        stack.client.locationManager.registerLocationListener(location -> reporter.onLocation(location, new LongSparseArray<>()));
    }

    @Test
    public void reportsReachTheServerAtTheConfiguredFrequencyAndAreHeldAtHome() throws Exception {
        try (ServerConnection connection = new ServerConnection();
             LocationStack stack = new LocationStack("{\"teams\":[{\"id\":41,\"lat\":32.0,\"lng\":34.7}]}")) {
            // wired as the SDK client wires them
            ReportLocationProvider reportLocationProvider = new ReportLocationProvider(connection.api, offline, () -> battery,
                    loggedInOnShift, () -> 0);
            // The blocker holds reports back based on the home manager's state; the event reporter
            // below records only the names of its events, in order.
            LocationBlocker blocker = new LocationBlocker(stack.client.homeBaseGeofenceManager);
            List<String> blockEvents = new ArrayList<>();
            blocker.setEventReporter(events -> {
                for (EventReport event : events) blockEvents.add(event.getName());
            });
            report(stack, blocker, reportLocationProvider);

            // Worked offsets from this start time: the fix at 0 is sent, the one at 5000 is held,
            // the one at 15000 (position 3200 against 3000) is sent, the home fix at 30000 is
            // held, and the one at 100000 is sent.
            long time = System.currentTimeMillis() - 600_000; // a past the reporter does not take for the future
            List<Long> sent = new ArrayList<>();
            sent.add(stack.locate(HOME_LAT, HOME_LNG, 3000, 0, time).getTime());
            stack.locate(HOME_LAT, HOME_LNG, 3000, 0, time += 5_000); // too soon, not moved
            sent.add(stack.locate(HOME_LAT, HOME_LNG, 3200, 0, time += 10_000).getTime());
            // Marking the first configured home as reached by hand puts the manager at home, which
            // starts the blocker's EVENT_BLOCKING_STARTED.
            stack.client.homeBaseGeofenceManager.onGotHomeManuallyByDriver(stack.client.getConfiguration().getHomeList().get(0));
            stack.locate(HOME_LAT, HOME_LNG, 10, 0, time += 15_000); // at home: held back
            // time is not advanced here, so this fix is 70000 after the held home fix and 85000
            // after the last one sent; sending it ends the blocking, which logs
            // EVENT_BLOCKING_ENDED.
            sent.add(stack.locate(HOME_LAT, HOME_LNG, 20, 0, time + 70_000).getTime()); // the longest time between reports passed

            List<Long> received = new ArrayList<>();
            for (JsonObject location : connection.server.locations(connection.driver)) {
                received.add(location.get("time").getAsLong());
                assertEquals(80, location.get("battery").getAsInt());
            }
            // The server got exactly the sent times, in order: offsets 0, 15000 and 100000;
            // neither held fix arrived.
            assertEquals(sent, received);
            assertEquals(Arrays.asList(LocationBlocker.EVENT_BLOCKING_STARTED, LocationBlocker.EVENT_BLOCKING_ENDED), blockEvents);
            // The fix held at home is kept in the provider's history instead of being dropped.
            assertEquals(1, reportLocationProvider.history.size()); // the held location waits as history
        }
    }

    @Test
    public void anOlderFixIsSentOnceTheLongestTimeBetweenReportsHasPassed() throws Exception {
        // With an empty teams list there is no home, so the blocker never holds anything back and
        // only the timing rules decide.
        try (ServerConnection connection = new ServerConnection();
             LocationStack stack = new LocationStack("{\"teams\":[]}")) {
            ReportLocationProvider reportLocationProvider = new ReportLocationProvider(connection.api, offline, () -> battery,
                    loggedInOnShift, () -> 0);
            report(stack, new LocationBlocker(stack.client.homeBaseGeofenceManager), reportLocationProvider);

            // the last report was ten minutes ago; then the sensors hand over older fixes
            long time = System.currentTimeMillis() - 600_000;
            stack.locate(HOME_LAT, HOME_LNG, 3000, 0, time);
            // The fixes arrive with falling times, so the reporter is judging them by the gap
            // since the last sent fix and not by arrival order: the server gets time and then time
            // - 400000, but never time - 800000.
            stack.locate(HOME_LAT, HOME_LNG, 3000, 0, time - 400_000); // the longest time between reports passed: sent
            stack.locate(HOME_LAT, HOME_LNG, 3000, 0, time - 800_000); // just sent: held

            List<Long> received = new ArrayList<>();
            for (JsonObject location : connection.server.locations(connection.driver)) {
                received.add(location.get("time").getAsLong());
            }
            assertEquals(Arrays.asList(time, time - 400_000), received);
        }
    }
}
