/*
 * Starts the active-customer SDK against a local API server and realtime server. Before
 * ActiveCustomerSdkFactory.init, setUp sets the process-wide endpoints property, turns the network
 * on, installs a fake key store and grants location. Tests log the customer in with a QR token and
 * secret issued by the server, then act through getActiveCustomerActions and watch the SDK's live
 * values. Actions run on the main thread through NetFixture.onMainThread. The factory keeps its
 * client in fields of its INSTANCE, so tearDown nulls them by reflection and the next setUp builds
 * a fresh client.
 */
package evlaria.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.Location;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import evlaria.ActiveCustomerSdkFactory;
import evlaria.BringgSDKClient;
import evlaria.BringgSdkActiveCustomerClient;
import evlaria.NetFixture;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.driver.SdkHost;
import evlaria.driver.model.result.TaskStartResult;
import evlaria.location.LocationStack;
import evlaria.models.Task;
import evlaria.models.enums.LoginResult;
import evlaria.providers.NotificationProvider;
import evlaria.server.DriverApiServer;
import evlaria.server.RealtimeServer;
import evlaria.storage.FakeAndroidKeyStore;
import evlaria.tasks.ArriveWaypointResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host app of the active-customer SDK: it starts the SDK through
 * ActiveCustomerSdkFactory.init with settings that point it at the server stand-ins, logs the
 * customer in with a QR token and follows the customer's active task.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveCustomerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DriverApiServer server;
    private RealtimeServer realtime;
    private DriverApiServer.Driver customer;
    private BringgSdkActiveCustomerClient sdk;

    @Before
    public void setUp() throws Exception {
        server = DriverApiServer.start();
        realtime = RealtimeServer.start();
        // The customer is registered as a driver on the server; its id is written into each order
        // as user_id.
        customer = server.addDriver("Cara", "cara@example.com", "+15550002222", "pw");
        // The configuration turns on automatic check-in and check-out, which the hands-free part
        // of the last test needs, and sets min_interval_for_algorithm_run_ms to 5000.
        server.setConfiguration(JsonParser.parseString("{\"task\":{\"on_site_actions\":{\"automatic_checkin\":1,\"automatic_checkout\":1}},"
                + "\"smart_alert_config\":{\"min_interval_for_algorithm_run_ms\":5000}}").getAsJsonObject());
        // Set before init, so the SDK built below resolves its endpoints from this server; it is
        // cleared in tearDown because system properties outlive the test.
        System.setProperty("evlaria.endpoints.url", server.endpointsUrl());
        NetFixture.setNetwork(true);
        FakeAndroidKeyStore.install();
        LocationStack.grantLocation();
        SdkSettings settings = new SdkSettings.Builder()
                .bringgApiUrl(server.baseUrl())
                .bringgRealtimeUrl(realtime.url())
                .build();
        // The provider gives a shift notification titled "Your order" on channel "order" with id
        // 9; the foreground service started on shift uses it.
        sdk = ActiveCustomerSdkFactory.init(app, new NotificationProvider() {
            @Override
            public Notification getShiftNotification(Context context) {
                return new NotificationCompat.Builder(context, "order").setContentTitle("Your order").build();
            }

            @Override
            public int getShiftNotificationId() {
                return 9;
            }
        }, settings);
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.quiet();
        realtime.close();
        server.close();
        System.clearProperty("evlaria.endpoints.url");
        // the factory keeps one client per process; the next test's host starts it anew
        for (String name : new String[]{"activeCustomerClient", "activeCustomerActions"}) {
            Field field = ActiveCustomerSdkFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            // Nulling both fields on INSTANCE makes the next init build a new client and actions
            // instead of reusing this test's ones.
            field.set(ActiveCustomerSdkFactory.INSTANCE, null);
        }
    }

    /** An order of the customer as the server sends it: assigned (status 1), one waypoint per id. */
    private void addOrder(long id, long... waypointIds) {
        JsonObject task = new JsonObject();
        task.addProperty("id", id);
        task.addProperty("title", "Order " + id);
        task.addProperty("status", 1);
        task.addProperty("user_id", customer.id);
        JsonArray waypoints = new JsonArray();
        for (int i = 0; i < waypointIds.length; i++) {
            JsonObject waypoint = new JsonObject();
            waypoint.addProperty("id", waypointIds[i]);
            waypoint.addProperty("task_id", id);
            waypoint.addProperty("position", i + 1);
            // Each waypoint's latitude rises by 0.01 per position, so the first is at 32.0 and the
            // second at 32.01, all at longitude 34.8. The locations the tests report sit on the
            // first waypoint.
            waypoint.addProperty("lat", 32.0 + i / 100.0);
            waypoint.addProperty("lng", 34.8);
            waypoint.addProperty("done", false);
            waypoints.add(waypoint);
        }
        task.add("way_points", waypoints);
        server.addTask(task);
    }

    /**
     * Waits through NetFixture.await until a callback has set the reference, then returns the
     * value.
     */
    private <T> T await(AtomicReference<T> result) {
        NetFixture.await(() -> result.get() != null);
        return result.get();
    }

    private Task activeTask() {
        // Returns null when the SDK has no active-task value, so callers can poll before any task
        // is active.
        return sdk.activeTask().getValue() == null ? null : sdk.activeTask().getValue().getTask();
    }

    /** The SDK client the factory built (for the geofence events the device would give). */
    private BringgSDKClient sdkClient() {
        try {
            // The factory's client keeps the BringgSDKClient in the private taskStateListener
            // field. Reflection is the only way shown to reach its locationManager, and any
            // failure is rethrown as an AssertionError so the test fails.
            Field field = ActiveCustomerClient.class.getDeclaredField("taskStateListener");
            field.setAccessible(true);
            return (BringgSDKClient) field.get(sdk);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRefusedLoginLeavesTheCustomerOutOfItsOrders() {
        addOrder(77, 701);
        server.issueQrCode(customer);
        AtomicReference<LoginResult> login = new AtomicReference<>();
        // A QR code was issued, but the login uses other values, so the server refuses it with
        // invalid credentials.
        sdk.getActiveCustomerActions().login("stale-token", "stale-secret", "local", login::set);
        assertEquals(LoginResult.FAILED_INVALID_USER_CREDENTIALS, await(login));

        AtomicReference<TaskStartResult> started = new AtomicReference<>();
        // Without a session, starting order 77 returns NOT_LOGGED_IN. The server then shows no
        // shift (id 0) and the SDK has no active task.
        NetFixture.onMainThread(() -> sdk.getActiveCustomerActions().startTask(77, started::set));
        assertEquals(TaskStartResult.ErrorCode.NOT_LOGGED_IN, ((TaskStartResult.Error) await(started)).getErrorCode());
        assertEquals(0, server.currentShiftId(customer));
        assertNull(activeTask());
    }

    @Test
    public void aRefusedEndOfShiftGivesOneResult() {
        String[] qr = server.issueQrCode(customer);
        AtomicReference<LoginResult> login = new AtomicReference<>();
        sdk.getActiveCustomerActions().login(qr[0], qr[1], "local", login::set);
        assertEquals(LoginResult.SUCCESS, await(login));
        // settle lets the login's own requests finish before the test starts acting.
        SdkHost.settle(server);

        // the server refuses to end the shift (error 5) while the network is up; the shift state
        // the SDK then syncs (off) is the caller's one result
        List<DisconnectResult> results = new CopyOnWriteArrayList<>();
        CustomerAsDriverImplementor actions = (CustomerAsDriverImplementor) sdk.getActiveCustomerActions();
        // The closure's failure handler is called directly with error 5; every result it delivers
        // is collected.
        NetFixture.onMainThread(() -> new CustomerAsDriverImplementorGoOfflineClosure(actions, results::add).onEndShiftFailure(5));
        // Waiting for SUCCESS and then comparing with a one-element list checks that no second
        // result arrived alongside it.
        NetFixture.await(() -> results.contains(DisconnectResult.SUCCESS));
        assertEquals(Collections.singletonList(DisconnectResult.SUCCESS), results);
    }

    @Test
    public void logsInAndFollowsItsActiveTask() throws Exception {
        addOrder(77, 701, 702);
        addOrder(78, 801);
        addOrder(79, 901);
        String[] qr = server.issueQrCode(customer);
        AtomicReference<LoginResult> login = new AtomicReference<>();
        sdk.getActiveCustomerActions().login(qr[0], qr[1], "local", login::set);
        assertEquals(LoginResult.SUCCESS, await(login));
        assertTrue(sdk.isLoggedIn().getValue());
        SdkHost.settle(server); // as a user would, a moment after logging in (the login's own requests are done)

        // starting the order takes the customer online (a shift), accepts and starts it
        AtomicReference<TaskStartResult> started = new AtomicReference<>();
        NetFixture.onMainThread(() -> sdk.getActiveCustomerActions().startTask(77, started::set));
        assertTrue(await(started) instanceof TaskStartResult.Success);
        // Starting the task is asynchronous on the SDK side, so the test waits until the active
        // task is 77 and started.
        NetFixture.await(() -> activeTask() != null && activeTask().isStarted());
        assertEquals(77, activeTask().getId());
        // A nonzero shift id on the server shows that starting the order opened a shift.
        assertTrue(server.currentShiftId(customer) != 0);
        // Running the started service is what lets isOnline become true below.
        SdkHost.runStartedService(); // the system runs the service the SDK started (the shift's foreground service)
        NetFixture.await(() -> sdk.isOnline().getValue());
        assertTrue(sdk.isOnline().getValue());

        // online, the customer's location reaches the host
        Location here = new Location("fused");
        here.setLatitude(32.0);
        here.setLongitude(34.8);
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        // One fused location at 32.0, 34.8 with 10 m accuracy is fed straight into the SDK
        // client's location callback.
        sdkClient().locationManager.onLocationResult(LocationResult.create(Collections.singletonList(here)));
        NetFixture.await(() -> sdk.currentLocation().getValue() != null);
        assertEquals(32.0, sdk.currentLocation().getValue().getLatitude(), 0);

        AtomicReference<ArriveWaypointResult> arrived = new AtomicReference<>();
        NetFixture.onMainThread(() -> sdk.getActiveCustomerActions().arriveToWaypoint(arrived::set));
        // Arriving returns result code 0 and checks in at waypoint 701, the first stop of order
        // 77.
        assertEquals(0, await(arrived).getResultCode());
        NetFixture.await(() -> activeTask().isCheckedIn());
        assertEquals(701, activeTask().getCurrentWayPointId());

        // on shift the SDK listens to the realtime server: the dispatcher takes the order away,
        // and the customer's next assigned order becomes the active one
        assertTrue(realtime.awaitClient(10, TimeUnit.SECONDS));
        // Waiting for a subscribe message means the removal event emitted next reaches a
        // subscribed client.
        NetFixture.await(() -> realtime.received().stream().anyMatch(p -> p.contains("subscribe")));
        // The server first drops the assignment of order 77, then pushes the removal, after which
        // order 78 must become active.
        server.reassign(77, null);
        realtime.emit(RealTimeAPI.EVENT_TASK_REMOVED, "{\"task_id\":77}");
        NetFixture.await(() -> activeTask() != null && activeTask().getId() == 78);
        assertEquals(78, activeTask().getId());

        // hands-free: the customer's locations reach the order's stop and leave it; with automatic
        // check-in and check-out configured the SDK arrives and leaves by itself, and the next
        // order becomes the active one
        AtomicReference<TaskStartResult> started78 = new AtomicReference<>();
        NetFixture.onMainThread(() -> sdk.getActiveCustomerActions().startTask(78, started78::set));
        assertTrue(await(started78) instanceof TaskStartResult.Success);
        // LocationStack feeds device locations into the SDK client taken by reflection.
        LocationStack device = new LocationStack(sdkClient());
        LocationStack.recognize(DetectedActivity.STILL, 90);
        // With activity recognised as STILL, the third argument of successive moves steps from
        // -600 up to -10. The test expects this sequence to end in an automatic check-in at
        // waypoint 801.
        device.moveTo(32.0, 34.8, -600, 0, 1);
        device.moveTo(32.0, 34.8, -300, 0, 1);
        device.moveTo(32.0, 34.8, -40, 0, 1);
        device.moveTo(32.0, 34.8, -20, 0, 5);
        device.moveTo(32.0, 34.8, -10, 0, 1);
        NetFixture.await(() -> activeTask().isCheckedIn());
        // The check-in must reach the server as a request for task 78, waypoint 801, not only
        // change the local state.
        NetFixture.await(() -> server.received().stream().anyMatch(r -> r.path.endsWith("/tasks/78/way_points/801/checkin")));
        assertTrue(server.received().stream().anyMatch(r -> r.path.endsWith("/tasks/78/way_points/801/checkin")));
        device.moveTo(32.0, 34.8, -5, 0, 1);
        // With recognition switched to IN_VEHICLE, the moves step the fourth argument from 200 to
        // 500. The test expects an automatic check-out of waypoint 801, after which order 79
        // becomes active.
        LocationStack.recognize(DetectedActivity.IN_VEHICLE, 90);
        device.moveTo(32.0, 34.8, 0, 200, 1);
        device.moveTo(32.0, 34.8, 0, 350, 5);
        device.moveTo(32.0, 34.8, 0, 500, 1);
        NetFixture.await(() -> activeTask() != null && activeTask().getId() == 79);
        // As with check-in, the check-out must be sent to the server for task 78, waypoint 801.
        NetFixture.await(() -> server.received().stream().anyMatch(r -> r.path.endsWith("/tasks/78/way_points/801/checkout")));
        assertTrue(server.received().stream().anyMatch(r -> r.path.endsWith("/tasks/78/way_points/801/checkout")));
        assertEquals(79, activeTask().getId());
    }
}
