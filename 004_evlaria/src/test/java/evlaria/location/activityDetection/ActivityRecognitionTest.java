package evlaria.location.activityDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import evlaria.bluetooth.CarBluetoothDetector;
import evlaria.connection.http.api.TrafficApi;
import evlaria.contents.ActivityEventReporter;
import evlaria.location.LocationStack;
import evlaria.location.ServerConnection;
import evlaria.location.trafficDetection.TrafficDetector;
import evlaria.location.trafficDetection.TrafficStatusCallback;
import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;

/**
 * Play services' activity recognition results reach the activity controller through its intent
 * service: a confident change of activity becomes the driver's state, and a change of moving
 * activity is reported to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    private static void recognize(int activity, int confidence) {
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(activity, confidence)),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, intent).handleIntent();
    }

    @Test
    public void recognizedActivitiesBecomeTheDriversActivity() throws Exception {
        LocationStack stack = new LocationStack("{\"teams\":[]}", null);
        try (ServerConnection connection = new ServerConnection()) {
            TrafficApi noTraffic = new TrafficApi() {
                @Override
                public JSONObject trafficDetected(int trafficType) {
                    throw new AssertionError("no traffic here");
                }

                @Override
                public JSONObject outOfTraffic() {
                    throw new AssertionError("no traffic here");
                }
            };
            CarBluetoothDetector carBluetooth = new CarBluetoothDetector(stack.kvs, () -> stack.configuration, stack.executors);
            // wired as the SDK client wires them
            ActivityController controller = new ActivityController(stack.context, () -> stack.configuration, stack.kvs,
                    () -> 7L, stack.smartAlertManager,
                    new TrafficDetector(new TrafficStatusCallback(noTraffic), stack.configuration.getTrafficDetectionConfig()),
                    new ActivityEventReporter(connection.api, stack.executors), () -> carBluetooth);
            ActivityRecognitionIntentService.setActivityRecognitionListener(new ActivityRecognitionListener() {
                @Override
                public ActivityChangedListener getActivityChangedListener() {
                    return controller;
                }

                @Override
                public KeyValueStorage getKeyValueStorage() {
                    return stack.kvs;
                }

                @Override
                public ActivityDetectionUtils getActivityDetectionUtils() {
                    return controller.getActivityDetectionUtils();
                }

                @Override
                public ConfigProvider getConfigurationProvider() {
                    return () -> stack.configuration;
                }
            });

            recognize(DetectedActivity.IN_VEHICLE, 95);
            assertEquals(DetectedActivity.IN_VEHICLE, controller.getCurrentUserActivity());
            recognize(DetectedActivity.IN_VEHICLE, 96); // the same activity again: no new report
            // standing still is a drop in movement (it sets off the arrival checks), not a moving activity to report
            recognize(DetectedActivity.STILL, 95);

            assertEquals(DetectedActivity.STILL, controller.getCurrentUserActivity());
            assertEquals(DetectedActivity.IN_VEHICLE, controller.getPreviousActivity());
            assertEquals(Collections.singletonList(DetectedActivity.IN_VEHICLE), connection.server.activities(connection.driver));
            assertTrue(controller.getLastTimeActivityChanged() > 0);
        }
    }
}
