package evlaria.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.BringgSDKClient;
import evlaria.DriverSdkProvider;
import evlaria.NetFixture;
import evlaria.driver.infrastructure.DriverSdk;
import evlaria.driver.model.result.DriverLoginResult;
import evlaria.driver.model.result.ShiftStartResult;
import evlaria.models.Task;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.providers.NotificationProvider;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.server.DriverApiServer;
import evlaria.server.RealtimeServer;
import evlaria.storage.FakeAndroidKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * The host app's part: starts the server stand-in with one driver ("dana@example.com" /
 * "s3cret"), points the SDK at it and starts the SDK through DriverSdkProvider.init.
 */
public final class SdkHost implements AutoCloseable {
    public final DriverApiServer server;
    public final DriverApiServer.Driver driver;
    public final Application app = RuntimeEnvironment.getApplication();
    public final DriverSdk sdk;

    /** The host's shift notification. */
    static final class HostNotifications implements NotificationProvider {
        @Override
        public Notification getShiftNotification(Context context) {
            return new NotificationCompat.Builder(context, "shift").setContentTitle("On shift").build();
        }

        @Override
        public int getShiftNotificationId() {
            return 7;
        }
    }

    public SdkHost(JsonObject configuration) throws IOException {
        server = DriverApiServer.start();
        driver = server.addDriver("Dana", "dana@example.com", "+15550001111", "s3cret");
        server.setConfiguration(configuration);
        System.setProperty("evlaria.endpoints.url", server.endpointsUrl());
        NetFixture.setNetwork(true);
        FakeAndroidKeyStore.install();
        DriverSdkProvider.init(app, new HostNotifications());
        sdk = DriverSdkProvider.driverSdk();
    }

    /** The SDK client DriverSdkProvider built (for what the facades don't show). */
    public BringgSDKClient client() {
        try {
            Field field = DriverSdkProvider.class.getDeclaredField("sdkClient");
            field.setAccessible(true);
            return (BringgSDKClient) field.get(DriverSdkProvider.INSTANCE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs the driver in through the facade; returns the result. */
    public DriverLoginResult login() {
        AtomicReference<DriverLoginResult> result = new AtomicReference<>();
        sdk.getAuthentication().loginWithEmail("dana@example.com", "s3cret", result::set);
        return await(result);
    }

    /** Logs in and starts a shift through the facades; returns once the driver is online. */
    public void onShift() {
        assertTrue(login().getSuccess());
        AtomicReference<ShiftStartResult> started = new AtomicReference<>();
        sdk.getShift().startShift(started::set);
        assertTrue(await(started).getSuccess());
        runStartedService();
        await(sdk.getData().getOnline(), online -> online);
        settle();
    }

    /** On shift with the realtime server the endpoints name; returns once the driver's connection has subscribed. */
    public void onShift(RealtimeServer realtime) throws InterruptedException {
        server.setRealtime(realtime);
        realtime.reply(RealTimeAPI.BROADCAST_SUBSCRIBE, RealTimeAPI.EVENT_SUBSCRIBE_SUCCESS, "{}");
        onShift();
        assertTrue(realtime.awaitClient(10, TimeUnit.SECONDS));
        await(() -> realtime.received().stream().anyMatch(p -> p.contains(RealTimeAPI.BROADCAST_SUBSCRIBE)));
    }

    /** Waits until the SDK has sent nothing for a while (the task fetches a shift start sets off are done). */
    public void settle() {
        settle(server);
    }

    /** Waits until the SDK has sent the server nothing for a while. */
    public static void settle(DriverApiServer server) {
        int[] quiet = {0, server.received().size()};
        await(() -> {
            int now = server.received().size();
            quiet[0] = now == quiet[1] ? quiet[0] + 1 : 0;
            quiet[1] = now;
            return quiet[0] >= 15;
        });
    }

    /** The shift as the server has it, once the SDK has synced to it (after the sync login started). */
    public Shift shiftStatus() {
        AtomicReference<Shift> status = new AtomicReference<>();
        client().syncLocalShiftStateWithServer(new GetShiftResultCallback() {
            @Override
            public void onGetShiftStatusResult(@NonNull Shift shift) {
                status.set(shift);
            }

            @Override
            public void onGetShiftStatusFailed(@Nullable Shift lastKnownShift) {
                throw new AssertionError("shift status failed");
            }
        });
        return await(status);
    }

    /** The SDK's task list once it holds the task. */
    public Task awaitTask(long taskId) {
        List<Task> tasks = await(sdk.getData().getTaskList(), list -> list.stream().anyMatch(t -> t.getId() == taskId));
        return tasks.stream().filter(t -> t.getId() == taskId).findFirst().get();
    }

    /**
     * A task of the driver as the server sends it: status 1 (assigned), one waypoint per id (the
     * first a pickup of 3 "Roses" (task inventory id = waypoint id * 10, none loaded yet), the last their drop-off).
     */
    public JsonObject addTask(long id, long... waypointIds) {
        JsonObject task = new JsonObject();
        task.addProperty("id", id);
        task.addProperty("external_id", "PKG-" + id);
        task.addProperty("title", "Task " + id);
        task.addProperty("status", 1);
        task.addProperty("user_id", driver.id);
        JsonArray waypoints = new JsonArray();
        JsonArray inventory = new JsonArray();
        for (int i = 0; i < waypointIds.length; i++) {
            JsonObject waypoint = new JsonObject();
            waypoint.addProperty("id", waypointIds[i]);
            waypoint.addProperty("task_id", id);
            waypoint.addProperty("position", i + 1);
            waypoint.addProperty("address", (i + 1) + " Main St");
            waypoint.addProperty("lat", 32.0 + i / 100.0);
            waypoint.addProperty("lng", 34.8);
            waypoint.addProperty("done", false);
            waypoints.add(waypoint);
            if (i == 0 || i == waypointIds.length - 1) {
                JsonObject item = new JsonObject();
                item.addProperty("id", waypointIds[i] * 10);
                item.addProperty("inventory_id", 9);
                item.addProperty("way_point_id", waypointIds[i]);
                item.addProperty("task_id", id);
                item.addProperty("name", "Roses");
                item.addProperty("scan_string", "ROSES-" + id);
                item.addProperty("quantity", 0);
                item.addProperty("original_quantity", 3);
                item.addProperty("pending", i == 0);
                inventory.add(item);
            }
        }
        task.add("way_points", waypoints);
        task.add("task_inventories", inventory);
        server.addTask(task);
        return task;
    }

    /** Waits (idling the main looper) for a callback's result. */
    public static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        assertNotNull("no result", result.get());
        return result.get();
    }

    /** Waits (idling the main looper) until the condition holds, and fails if it doesn't. */
    public static void await(java.util.function.BooleanSupplier condition) {
        // the SDK's clock (Robolectric's) moves on with the waiting, so its delayed work runs; about 30 s
        // (at least as long on the wall clock, which the SDK's own waits for the server go by)
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met", met);
    }

    /** Waits for the live data to hold a value that passes the test; returns it. */
    public static <T> T await(LiveData<T> data, Predicate<T> test) {
        AtomicReference<T> value = new AtomicReference<>();
        Observer<T> observer = v -> {
            if (v != null && test.test(v)) value.set(v);
        };
        data.observeForever(observer);
        try {
            return await(value);
        } finally {
            data.removeObserver(observer);
        }
    }

    /**
     * Idles the main looper until the SDK's threads have posted nothing to it for a while, so that
     * none of this test's work runs in the next test's setup.
     */
    public static void quiet() {
        int[] quiet = {0};
        await(() -> (quiet[0] = shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 15);
    }

    /** The system's part: waits for the SDK to start a service (the shift's foreground service) and runs it. */
    public static void runStartedService() {
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> {
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            return started.get() != null;
        });
        Intent intent = started.get();
        assertNotNull("no service started", intent);
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws Exception {
        // the host logs out, which stops the SDK's shift work and request queue
        sdk.getAuthentication().logout();
        quiet();
        server.close();
        System.clearProperty("evlaria.endpoints.url");
        // the SDK is a process-wide singleton; the next test's host starts it anew
        for (String name : new String[]{"sdkClient", "driverSDK"}) {
            Field field = DriverSdkProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(DriverSdkProvider.INSTANCE, null);
        }
    }
}
