package evlaria.location.geofence;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import evlaria.location.LocationStack;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;

/**
 * The driver enters the geofence of a started waypoint and, once checked in, leaves it: the GPS
 * tracker finds each crossing, the smart alert confirms it, and the geofence handler hands it on
 * for the automatic check-in and check-out.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskGeofenceTest {
    private static final double LAT = 32.1, LNG = 34.8;

    @Test
    public void enteringAndLeavingAWaypointGeofence() throws Exception {
        LocationStack stack = new LocationStack(
                "{\"task\":{\"on_site_actions\":{\"automatic_checkin\":1,\"automatic_checkout\":1}}}", null);
        Task task = new Task(200, new JSONObject("{\"id\":200,\"status\":2,\"active_way_point_id\":21,\"user_id\":7,"
                + "\"way_points\":[{\"id\":21,\"position\":1,\"lat\":32.1,\"lng\":34.8,\"done\":false}]}"));
        Waypoint waypoint = (Waypoint) task.getWayPointById(21);
        waypoint.setStatus(Waypoint.Status.STARTED);
        stack.tasks.add(task);
        stack.geofenceProvider.registerGeofences(Arrays.asList(
                new TaskGeofence(200, 21, LAT, LNG, 100, Geofence.GEOFENCE_TRANSITION_ENTER, false),
                new TaskGeofence(200, 21, LAT, LNG, 150, Geofence.GEOFENCE_TRANSITION_EXIT, false)));

        stack.moveTo(LAT, LNG, -600, 0, 0);
        stack.moveTo(LAT, LNG, -300, 0, 20);
        stack.moveTo(LAT, LNG, -40, 0, 20);
        stack.moveTo(LAT, LNG, -20, 0, 15);
        stack.moveTo(LAT, LNG, -10, 0, 15);
        assertEquals(Collections.singletonList("enter 21"), stack.events);

        waypoint.setStatus(Waypoint.Status.CHECKED_IN);
        stack.activity = 0; // DetectedActivity.IN_VEHICLE
        stack.moveTo(LAT, LNG, 0, 200, 60);
        stack.moveTo(LAT, LNG, 0, 350, 15);
        stack.moveTo(LAT, LNG, 0, 500, 15);

        assertEquals(Arrays.asList("enter 21", "exit 21"), stack.events);
    }

    @Test
    public void theGeofenceThePlatformReportsEnteredIsConfirmed() throws Exception {
        LocationStack stack = new LocationStack(
                "{\"task\":{\"on_site_actions\":{\"automatic_checkin\":1}}}", null);
        Task task = new Task(200, new JSONObject("{\"id\":200,\"status\":2,\"active_way_point_id\":21,\"user_id\":7,"
                + "\"way_points\":[{\"id\":21,\"position\":1,\"lat\":32.1,\"lng\":34.8,\"done\":false}]}"));
        ((Waypoint) task.getWayPointById(21)).setStatus(Waypoint.Status.STARTED);
        stack.tasks.add(task);
        TaskGeofence enter = new TaskGeofence(200, 21, LAT, LNG, 100, Geofence.GEOFENCE_TRANSITION_ENTER, false);
        stack.geofenceProvider.onGeofenceAdded(enter); // the platform took the geofence
        // the SDK client hands the platform's events to the smart alerts
        GeofenceTransitionsIntentService.setGeofenceReceiver(new GeofenceReceiver() {
            @Override
            public void onGeofence(String requestId) {
                stack.smartAlertManager.onGeofenceTriggered(stack.geofenceProvider.getGeofenceById(requestId));
            }

            @Override
            public void onGeofenceError(String requestId) {
                stack.events.add("error " + requestId);
            }
        });

        stack.moveTo(LAT, LNG, -50, 0, 0);
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, platformEvent(enter)).handleIntent();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class,
                new Intent().putExtra("gms_error_code", 1000)).handleIntent();
        stack.moveTo(LAT, LNG, -30, 0, 15);
        stack.moveTo(LAT, LNG, -20, 0, 15);

        assertEquals(Arrays.asList("error GEOFENCE_NOT_AVAILABLE", "enter 21"), stack.events);
    }

    /** The intent Play services sends when the device crossed the geofence. */
    private static Intent platformEvent(BringgGeofence geofence) {
        Geofence platformGeofence = new Geofence.Builder().setRequestId(geofence.getRequestId())
                .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                .setTransitionTypes(geofence.getTransitionType()).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) platformGeofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", geofence.getTransitionType())
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }
}
