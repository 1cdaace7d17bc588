package evlaria.location.locationreport;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import androidx.collection.LongSparseArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.home.HomeStateProvider;
import evlaria.location.locationreport.block.LocationBlocker;
import evlaria.location.updates.LocationUpdateParams;
import evlaria.location.updates.LocationUpdater;
import evlaria.models.ConfigurationJsonTest;
import evlaria.models.Home;
import evlaria.models.LocationReportData;
import evlaria.models.configuration.Configuration;
import evlaria.providers.TaskProvider;
import evlaria.reporting.EventReport;

/**
 * Locations are reported at the configured interval (updates in between are not), on movement, and
 * held back at home until the longest time between reports has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportFrequencyTest {
    private boolean atHome;

    @Test
    public void reportsAtTheConfiguredFrequencyAndBlocksAtHome() throws Exception {
        Configuration configuration = new Configuration(new JSONObject(ConfigurationJsonTest.CONFIG_JSON), ConfigurationJsonTest.APP);
        List<String> reported = new ArrayList<>();
        List<String> batched = new ArrayList<>();
        LocationUpdater updater = new LocationUpdater() {
            @Override
            public void reportLocation(Location location, LongSparseArray<Long> batchItems) {
                reported.add(location.getProvider());
            }

            @Override
            public void reportLocations(Collection<LocationReportData> reportDataCollection) {
            }

            @Override
            public void batchLocation(Location location, LongSparseArray<Long> batchItems) {
                batched.add(location.getProvider());
            }
        };
        BatteryState battery = new BatteryState(80, new ChargingState(android.os.BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        HomeStateProvider home = new HomeStateProvider() {
            @Override
            public boolean isInAnyHome() {
                return atHome;
            }

            @Override
            public boolean isInHome(long homeId) {
                return atHome;
            }

            @Override
            public List<Home> getHomeList() {
                return configuration.getHomeList();
            }

            @Override
            public boolean isWithinHomeRadius(Location location) {
                return atHome;
            }

            @Override
            public Float getDistanceToHome(Home home, Location currentLocation) {
                return null;
            }
        };
        LocationReportFrequencyChooser chooser = new LocationReportFrequencyChooser(() -> configuration, () -> battery, home);
        LocationBlocker blocker = new LocationBlocker(home);
        List<String> blockEvents = new ArrayList<>();
        blocker.setEventReporter(events -> {
            for (EventReport event : events) blockEvents.add(event.getName());
        });
        TaskProvider tasks = (TaskProvider) Proxy.newProxyInstance(TaskProvider.class.getClassLoader(),
                new Class[]{TaskProvider.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        SimpleLocationReporter reporter = new SimpleLocationReporter(blocker, updater, chooser, () -> true,
                () -> configuration, new evlaria.connection.realtime.ReportableLocationRealTime() {
                    @Override
                    public void reportLocation(LocationReportData data) {
                    }

                    @Override
                    public boolean isConnected() {
                        return true;
                    }
                }, tasks);
        reporter.setUpdateParams(new LocationUpdateParams(10_000, 10_000, 30_000, 100, 60_000, false));
        long base = System.currentTimeMillis() - 600_000;
        LongSparseArray<Long> started = new LongSparseArray<>();

        reporter.onLocation(location("first", base, 0), started);
        reporter.onLocation(location("too soon", base + 5_000, 0), started);
        reporter.onLocation(location("moved", base + 15_000, 200), started);
        atHome = true;
        reporter.onLocation(location("at home", base + 30_000, 400), started);
        reporter.onLocation(location("at home, max time passed", base + 100_000, 400), started);

        assertEquals(Arrays.asList("first", "moved", "at home, max time passed"), reported);
        assertEquals(Arrays.asList("at home"), batched);
        assertEquals(Arrays.asList(LocationBlocker.EVENT_BLOCKING_STARTED, LocationBlocker.EVENT_BLOCKING_ENDED), blockEvents);
    }

    /** A location the given number of meters north of a fixed point, 10 m accurate. */
    private static Location location(String name, long time, int metersNorth) {
        Location location = new Location(name);
        location.setLatitude(32.0800 + metersNorth / 111_000.0);
        location.setLongitude(34.7800);
        location.setAccuracy(10f);
        location.setTime(time);
        return location;
    }
}
