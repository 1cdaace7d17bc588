package evlaria.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import evlaria.driver.SdkHost;
import evlaria.driver.model.result.TaskAcceptResult;
import evlaria.driver.model.result.TaskStartResult;
import evlaria.location.LocationStack;

/**
 * The driver enters the geofence of a started task's stop and, once checked in, leaves it: the GPS
 * tracker finds each crossing, the smart alert confirms it, and with automatic check-in and
 * check-out configured the SDK checks in and out at the server by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskGeofenceTest {
    private static final double LAT = 32.0, LNG = 34.8; // the task's first stop

    @Test
    public void aStartedTaskChecksInAtItsStopAndOutWhenLeaving() throws Exception {
        try (LocationStack stack = new LocationStack(
                "{\"task\":{\"on_site_actions\":{\"automatic_checkin\":1,\"automatic_checkout\":1}},"
                        + "\"smart_alert_config\":{\"min_interval_for_algorithm_run_ms\":5000}}")) {
            SdkHost host = stack.host;
            driveIntoTheStopOfAStartedTask(stack);
            SdkHost.await(() -> host.awaitTask(200).isCheckedIn());

            stack.moveTo(LAT, LNG, -5, 0, 1); // at the stop, checked in
            LocationStack.recognize(DetectedActivity.IN_VEHICLE, 90);
            stack.moveTo(LAT, LNG, 0, 200, 1);
            stack.moveTo(LAT, LNG, 0, 350, 5);
            stack.moveTo(LAT, LNG, 0, 500, 1);
            SdkHost.await(() -> stack.posted("/tasks/200/way_points/21/checkout").size() == 1);
            assertEquals(1, stack.posted("/tasks/200/way_points/21/checkin").size());
        }
    }

    /** The driver drives into the geofence of a started task's stop and parks there: the parking report names the stop. */
    @Test
    public void parkingAtAStartedTasksStopIsReportedWithItsWaypoint() throws Exception {
        try (LocationStack stack = new LocationStack(
                "{\"task\":{\"on_site_actions\":{\"automatic_checkin\":1}},\"feature_flags\":{\"parking_detector\":true},"
                        + "\"smart_alert_config\":{\"min_interval_for_algorithm_run_ms\":5000}}")) {
            driveIntoTheStopOfAStartedTask(stack); // in the stop's geofence

            stack.moveTo(LAT, LNG, -10, 0, 1); // standing still: parked, once two minutes have passed
            shadowOf(stack.client.parkingDetector.reportingHandler.getLooper()).idleFor(Duration.ofMinutes(2));
            SdkHost.await(() -> stack.posted("/user/parking/start").size() == 1);
            assertEquals("21", String.valueOf(stack.posted("/user/parking/start").get(0).get("way_point_id")));
        }
    }

    /** Accepts and starts task 200, then drives into the geofence of its first stop until the SDK checks in there. */
    private static void driveIntoTheStopOfAStartedTask(LocationStack stack) throws Exception {
        SdkHost host = stack.host;
        host.addTask(200, 21, 22);
        host.sdk.getData().refreshTaskList();
        host.awaitTask(200);
        AtomicReference<TaskAcceptResult> accepted = new AtomicReference<>();
        host.sdk.getTask().acceptTask(200, accepted::set);
        assertTrue(SdkHost.await(accepted).getSuccess());
        assertTrue(SdkHost.await(host.sdk.getTask().startTask(200), r -> true) instanceof TaskStartResult.Success);
        host.settle();

        stack.moveTo(LAT, LNG, -600, 0, 0);
        stack.moveTo(LAT, LNG, -300, 0, 1); // driving
        stack.moveTo(LAT, LNG, -40, 0, 1);
        stack.moveTo(LAT, LNG, -20, 0, 5);
        stack.moveTo(LAT, LNG, -10, 0, 1);
        SdkHost.await(() -> stack.posted("/tasks/200/way_points/21/checkin").size() == 1);
    }
}
