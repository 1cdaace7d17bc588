/*
 * Tests ParkingDetector on its own, using the configuration built from
 * ConfigurationJsonTest.CONFIG_JSON, whose feature flags enable the parking detector. A fixed
 * activity provider always answers "in vehicle" at confidence 90. A state listener and an event
 * reporter collect what the detector publishes. Time is moved forward by idling the detector's
 * reportingHandler looper, so the two-minute parking delay runs without real waiting. The single
 * test first shows a one-minute stop being dropped, then a two-minute stop becoming PARKING and a
 * drive ending it.
 */
package evlaria.location.parking_detection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evlaria.models.ConfigurationJsonTest;
import evlaria.models.configuration.Configuration;
import evlaria.providers.LastUserActivityProvider;
import evlaria.reporting.EventReport;

/**
 * Driving and parking detected by activity recognition become parking states: parking after two
 * minutes standing still, driving at once; a stop shorter than two minutes is no parking.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingDetectorTest {
    /**
     * Matches the value of DetectedActivity.IN_VEHICLE in Play services location, which the
     * activity provider below reports as the current activity.
     */
    private static final int IN_VEHICLE = 0;

    @Test
    public void drivingAndParkingFromActivityRecognition() throws Exception {
        Configuration configuration = new Configuration(new JSONObject(ConfigurationJsonTest.CONFIG_JSON), ConfigurationJsonTest.APP);
        LastUserActivityProvider activity = new LastUserActivityProvider() {
            @Override
            public int getCurrentActivity() {
                return IN_VEHICLE;
            }

            @Override
            public int getCurrentActivityConfidence() {
                return 90;
            }
        };
        ParkingDetector detector = new ParkingDetector(() -> configuration, () -> null, activity);
        List<ParkingState> states = new ArrayList<>();
        List<EventReport> reports = new ArrayList<>();
        detector.registerParkingStateChangedListener(data -> states.add(data.getCurrentState()));
        detector.setEventReporter(reports::addAll);

        detector.onDrivingDetected("activity recognition"); // first state: recorded, not reported
        detector.onParkingDetected("activity recognition");
        // One minute is less than the delay, so the pending switch to parking has not run yet when
        // driving comes in and cancels it; states stays empty.
        idle(detector, Duration.ofMinutes(1));
        detector.onDrivingDetected("activity recognition"); // a one-minute stop is no parking
        assertEquals(ParkingState.NOT_PARKING, detector.getCurrentParkingState());
        assertEquals(0, states.size());

        detector.onParkingDetected("activity recognition");
        // Two minutes reach the delay, so the queued change runs on the looper and the state
        // becomes PARKING.
        idle(detector, Duration.ofMinutes(2));
        assertEquals(ParkingState.PARKING, detector.getCurrentParkingState());
        detector.onDrivingDetected("activity recognition");

        // Only two changes reach the listener; the one-minute stop never produced one.
        assertEquals(Arrays.asList(ParkingState.PARKING, ParkingState.NOT_PARKING), states);
        assertEquals("PARKING", reports.get(0).getName());
        assertEquals("activity recognition", reports.get(0).getParams().get("Triggered by"));
        // The event parameters come from the call and the activity provider: the trigger text
        // passed to onParkingDetected and the 90 that getCurrentActivityConfidence returns.
        assertEquals(90, reports.get(0).getParams().get("User Activity Confidence"));
        assertEquals("NOT_PARKING", reports.get(1).getName());
    }

    private static void idle(ParkingDetector detector, Duration duration) {
        // idleFor runs every task on that looper that falls due within the given duration, and
        // nothing scheduled later than that.
        shadowOf(detector.reportingHandler.getLooper()).idleFor(duration);
    }
}
