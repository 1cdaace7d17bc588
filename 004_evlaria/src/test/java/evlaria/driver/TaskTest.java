/*
 * Tests of the driver's tasks, run through the SDK against a local server that keeps each task as
 * JSON. A test adds tasks with host.addTask(task id, waypoint ids...), puts the driver on shift
 * (sometimes with a realtime server) and waits for the tasks in the SDK's list. It then acts
 * through the SDK and checks the server's JSON or the SDK's storage. Where lean_task_updates is
 * set, an EVENT_TASK_UPDATE with only a task id makes the SDK fetch that task again. Server-side
 * status changes happen asynchronously, so they are waited for with SdkHost.await rather than
 * asserted at once.
 */
package evlaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evlaria.driver.model.result.AcceptRunResult;
import evlaria.driver.model.result.AvailableRunsResult;
import evlaria.driver.model.result.CreateGroupTaskResult;
import evlaria.driver.model.result.TakeOwnershipResult;
import evlaria.driver.model.result.TaskAcceptResult;
import evlaria.driver.model.result.UnGroupTaskResult;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.content.inventory.InventoryQtyChangeResult;
import evlaria.models.enums.AddressType;
import evlaria.models.enums.PaymentMethod;
import evlaria.models.scan.ScanData;
import evlaria.server.RealtimeServer;
import evlaria.tasks.TaskCancelResult;
import evlaria.driver.model.result.TaskStartResult;
import evlaria.driver.model.result.WaypointArriveResult;
import evlaria.driver.model.result.WaypointLeaveResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The driver's tasks through driverSdk(), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    /**
     * A fresh host for each test, closed in tearDown.
     */
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        JsonObject configuration = new JsonObject();
        // The first test relies on this polling setting after its realtime connection has closed.
        configuration.addProperty("rest_polling_fast_frequency", 30);
        host = new SdkHost(configuration);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void openTasksAreFetchedAndPolled() throws Exception {
        host.addTask(100, 11, 12);
        // try-with-resources closes the realtime server at the end of the block, so task 200 can
        // only arrive by polling.
        try (RealtimeServer realtime = RealtimeServer.start()) {
            host.onShift(realtime);
            host.awaitTask(100);
        }
        // without the realtime connection, a task the dispatcher assigns turns up with the next poll
        host.addTask(200, 21, 22);
        // Moves the main looper's clock 60 seconds on, so the SDK's polling timer runs and fetches
        // task 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.awaitTask(200);
    }

    /** On shift with a realtime server; the merchant's configuration has lean task updates (a task event refetches the task). */
    private RealtimeServer leanOnShift() throws Exception {
        // The feature flag is set on the server before the driver goes on shift.
        host.server.setConfiguration(JsonParser.parseString("{\"feature_flags\":{\"lean_task_updates\":true}}").getAsJsonObject());
        RealtimeServer realtime = RealtimeServer.start();
        host.onShift(realtime);
        return realtime;
    }

    @Test
    public void aLeanUpdateShowsTheDispatchersChange() throws Exception {
        host.addTask(100, 11, 12);
        try (RealtimeServer realtime = leanOnShift()) {
            host.awaitTask(100);
            // The test changes the task JSON while holding the server's lock.
            synchronized (host.server) { // the dispatcher moves the order's pickup
                host.server.task(100).getAsJsonArray("way_points").get(0).getAsJsonObject().addProperty("address", "9 Harbour Rd");
            }
            // The event carries only the task id, so the new address can only come from a fetch of
            // the task.
            realtime.emit(RealTimeAPI.EVENT_TASK_UPDATE, "{\"task_id\":100}");
            SdkHost.await(host.sdk.getData().getTaskList(), list -> list.stream()
                    .anyMatch(t -> t.getId() == 100 && t.getWayPoints().get(0).getAddress().equals("9 Harbour Rd")));
        }
    }

    @Test
    public void aFetchedCopyWithoutTheDriversCountKeepsIt() throws Exception {
        host.addTask(100, 11, 12);
        try (RealtimeServer realtime = leanOnShift()) {
            host.awaitTask(100);
            // Loads 3 of inventory item 110 on task 100; r -> true takes the first result,
            // whatever it is.
            InventoryQtyChangeResult loaded = SdkHost.await(host.sdk.getInventory().accept(110, 3), r -> true);
            assertTrue(loaded.toString(), loaded instanceof InventoryQtyChangeResult.Success);
            Supplier<JsonObject> item = () -> host.server.task(100).getAsJsonArray("task_inventories").get(0).getAsJsonObject();
            // The server's copy reaches 3 once the SDK has sent the change.
            SdkHost.await(() -> item.get().get("quantity").getAsInt() == 3);
            synchronized (host.server) { // the dispatcher renames the order; the server's copy lost the driver's count
                host.server.task(100).addProperty("title", "Task 100, 3 roses");
                // The server now holds 0 for the item while the SDK still holds 3.
                item.get().addProperty("quantity", 0);
            }
            realtime.emit(RealTimeAPI.EVENT_TASK_UPDATE, "{\"task_id\":100}");
            // After the refetch shows 0, the SDK posts its count of 3 again.
            SdkHost.await(() -> item.get().get("quantity").getAsInt() == 3); // the SDK sends it again
            // The SDK's own count stays at 3 as well.
            assertEquals(3, host.client().inventoryMemoryStorage.getInventoryById(110).getCurrentQuantity());
        }
    }

    @Test
    public void anOrderTakenAwayLeavesTheListAfterAFetch() throws Exception {
        host.addTask(100, 11, 12);
        host.addTask(200, 21, 22);
        try (RealtimeServer realtime = leanOnShift()) {
            host.awaitTask(200);
            // addDriver returns the new driver, and task 100 moves to that driver.
            host.server.reassign(100, host.server.addDriver("Eli", "eli@example.com", "+15550003333", "pw"));
            realtime.emit(RealTimeAPI.EVENT_TASK_UPDATE, "{\"task_id\":100}");
            // The refetch finds task 100 no longer belongs to this driver, so it leaves the list
            // while task 200 stays.
            SdkHost.await(host.sdk.getData().getTaskList(), list -> list.stream().noneMatch(t -> t.getId() == 100));
            host.awaitTask(200);
        }
    }

    @Test
    public void acceptStartArriveAndLeave() {
        host.addTask(100, 11, 12);
        // On shift without a realtime server; the task arrives through the REST fetch.
        host.onShift();
        host.awaitTask(100);

        AtomicReference<TaskAcceptResult> accepted = new AtomicReference<>();
        host.sdk.getTask().acceptTask(100, accepted::set);
        assertTrue(SdkHost.await(accepted).getSuccess());
        assertEquals(6, host.server.task(100).get("status").getAsInt());

        // startTask returns the result directly, not through a callback; toString is the failure
        // message.
        TaskStartResult started = SdkHost.await(host.sdk.getTask().startTask(100), r -> true);
        assertTrue(started.toString(), started instanceof TaskStartResult.Success);
        SdkHost.await(() -> host.server.task(100).get("status").getAsInt() == 2);

        // The waypoint ids given to addTask, visited in order: arrive, then leave, at each.
        for (long waypoint : new long[]{11, 12}) {
            AtomicReference<WaypointArriveResult> arrived = new AtomicReference<>();
            host.sdk.getTask().arriveToWayPoint(waypoint, arrived::set);
            // await is called twice on the same reference; the first call only supplies the
            // failure message.
            assertTrue(SdkHost.await(arrived).toString(), SdkHost.await(arrived).getSuccess());
            AtomicReference<WaypointLeaveResult> left = new AtomicReference<>();
            host.sdk.getTask().leaveWayPoint(waypoint, left::set);
            assertTrue(SdkHost.await(left).toString(), SdkHost.await(left).getSuccess());
        }
        // The task's status changes only after the last waypoint is left, so it is awaited.
        SdkHost.await(() -> host.server.task(100).get("status").getAsInt() == 4);
    }

    @Test
    public void aTaskReadBackFromTheDatabaseKeepsItsPaymentMethodAndCustomer() {
        // addTask returns the server's JSON for the task, so these edits go out with the first
        // fetch.
        JsonObject task = host.addTask(100, 11, 12);
        task.addProperty("payment_method", PaymentMethod.CREDIT_CARD.getId());
        // The stored customer should read address_type 2 back as AddressType.BUSINESS.
        task.add("customer", JsonParser.parseString(
                "{\"id\":5,\"name\":\"Dana\",\"email\":\"dana@example.com\",\"address_type\":2}"));
        host.onShift();
        host.awaitTask(100);
        // The database write is asynchronous, so the test waits for the task to appear there
        // before reading it.
        SdkHost.await(() -> host.client().getSdkDbStorage().getTasks().stream().anyMatch(t -> t.getId() == 100));
        evlaria.models.tasks.Task stored = host.client().getSdkDbStorage().getTasks().stream()
                .filter(t -> t.getId() == 100).findFirst().get();
        assertEquals(PaymentMethod.CREDIT_CARD, stored.getPaymentMethod());
        assertEquals("dana@example.com", stored.getCustomer().getEmail());
        assertEquals(AddressType.BUSINESS, stored.getCustomer().getAddressType());
    }

    @Test
    public void cancelWithAReason() {
        host.addTask(100, 11, 12);
        host.onShift();
        host.awaitTask(100);
        AtomicReference<TaskCancelResult> cancelled = new AtomicReference<>();
        // The reason is sent as given; the third argument is passed as null.
        host.sdk.getTask().cancelTask(100, "Customer not home", null, cancelled::set);
        assertTrue(SdkHost.await(cancelled).getSuccess());
        assertEquals(7, host.server.task(100).get("status").getAsInt());
        assertEquals("Customer not home", host.server.task(100).get("cancel_reason").getAsString());
        // A cancelled task also leaves the SDK's task list.
        SdkHost.await(host.sdk.getData().getTaskList(), list -> list.stream().noneMatch(t -> t.getId() == 100));
    }

    @Test
    public void aCancelOffShiftIsAnsweredNotOnline() {
        host.addTask(100, 11, 12);
        // Logged in but never on shift, so the SDK refuses the cancel.
        assertTrue(host.login().getSuccess());
        AtomicReference<TaskCancelResult> cancelled = new AtomicReference<>();
        host.sdk.getTask().cancelTask(100, "Customer not home", null, cancelled::set);
        assertEquals(TaskCancelResult.Error.NOT_ONLINE, SdkHost.await(cancelled).getError());
        // The server's status is still the one the task was added with.
        assertEquals(1, host.server.task(100).get("status").getAsInt());
    }

    @Test
    public void groupTasksAndUngroupThem() {
        host.addTask(100, 11, 12);
        host.addTask(200, 21, 22);
        host.onShift();
        host.awaitTask(200);
        // The Success result carries the new group task, whose id is used below.
        CreateGroupTaskResult grouped = SdkHost.await(host.sdk.getTask().createGroup(List.of(100L, 200L)), r -> true);
        assertTrue(grouped.toString(), grouped instanceof CreateGroupTaskResult.Success);
        long groupId = ((CreateGroupTaskResult.Success) grouped).getTask().getId();
        // The group holds the waypoints of both tasks, two each.
        assertEquals(4, host.awaitTask(groupId).getWayPoints().size());
        // The grouped tasks leave the list once the group task takes their place.
        SdkHost.await(host.sdk.getData().getTaskList(), list -> list.stream().noneMatch(t -> t.getId() == 100));

        UnGroupTaskResult ungrouped = SdkHost.await(host.sdk.getTask().unGroup(groupId), r -> true);
        assertTrue(ungrouped.toString(), ungrouped instanceof UnGroupTaskResult.Success);
        host.awaitTask(100);
        host.awaitTask(200);
        // After ungrouping, the server no longer has the group task; task(id) returns null.
        assertNull(host.server.task(groupId));
    }

    @Test
    public void takeOwnershipOfAScannedTask() {
        // user_id 0 means task 300 has no driver's id before the scan.
        host.addTask(300, 31).addProperty("user_id", 0);
        host.onShift();
        TakeOwnershipResult result = SdkHost.await(host.sdk.getScan().getTask().takeOwnership(new ScanData("PKG-300", false)), r -> true);
        assertTrue(result.toString(), result instanceof TakeOwnershipResult.Success);
        // The scan makes the driver the task's owner on the server.
        assertEquals(host.driver.id, host.server.task(300).get("user_id").getAsLong());
    }

    @Test
    public void availableRunsAndAcceptARun() {
        JsonObject run = new JsonObject();
        run.addProperty("id", 900);
        run.addProperty("title", "Morning run");
        host.server.taskApi.addRun(run);
        JsonObject task = host.addTask(400, 41);
        task.addProperty("user_id", 0);
        // run_id ties task 400 to run 900; user_id 0 means neither belongs to the driver yet.
        task.addProperty("run_id", 900);
        host.onShift();

        AvailableRunsResult available = SdkHost.await(host.sdk.getRuns().getAvailableRuns(), r -> true);
        assertTrue(available.toString(), available instanceof AvailableRunsResult.Success);
        assertEquals("Morning run", ((AvailableRunsResult.Success) available).getRuns().get(0).getTitle());

        AtomicReference<AcceptRunResult> chosen = new AtomicReference<>();
        host.sdk.getRuns().chooseRun(900, chosen::set);
        // A successful choice is the single Success.INSTANCE, compared with equals.
        assertEquals(AcceptRunResult.Success.INSTANCE, SdkHost.await(chosen));
        assertEquals(host.driver.id, host.server.taskApi.run(900).get("user_id").getAsLong());
        // the run's task is the driver's now
        host.sdk.getData().refreshTaskList();
        host.awaitTask(400);
    }
}
