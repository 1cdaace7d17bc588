package evlaria.location.activityDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import evlaria.driver.SdkHost;
import evlaria.location.LocationStack;

/**
 * Play services' activity recognition results reach the activity controller through its intent
 * service: a confident change of activity becomes the driver's state, and a change of moving
 * activity is reported to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    @Test
    public void recognizedActivitiesBecomeTheDriversActivity() throws Exception {
        try (LocationStack stack = new LocationStack("{\"teams\":[]}")) {
            ActivityController controller = stack.client.activityController;
            LocationStack.recognize(DetectedActivity.IN_VEHICLE, 95);
            assertEquals(DetectedActivity.IN_VEHICLE, controller.getCurrentUserActivity());
            LocationStack.recognize(DetectedActivity.IN_VEHICLE, 96); // the same activity again: no new report
            // standing still is a drop in movement (it sets off the arrival checks), not a moving activity to report
            LocationStack.recognize(DetectedActivity.STILL, 95);

            assertEquals(DetectedActivity.STILL, controller.getCurrentUserActivity());
            assertEquals(DetectedActivity.IN_VEHICLE, controller.getPreviousActivity());
            SdkHost.await(() -> !stack.host.server.activities(stack.host.driver).isEmpty());
            stack.host.settle();
            assertEquals(Collections.singletonList(DetectedActivity.IN_VEHICLE), stack.host.server.activities(stack.host.driver));
            assertTrue(controller.getLastTimeActivityChanged() > 0);
        }
    }
}
