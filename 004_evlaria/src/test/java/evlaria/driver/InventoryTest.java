/*
 * Exercises task 100's inventory through the inventory and scan facades. Item 110 is 3 roses to
 * pick up at waypoint 11, and item 120 is their drop-off at waypoint 12. Setup goes on shift and
 * waits for the task. Each test then acts through the SDK and polls the server's task_inventories
 * or scans until the change lands. The scan-any test logs out, quiets the looper, swaps the server
 * configuration and goes on shift again. It also reaches the SDK client's storage and executor
 * directly for steps the facades do not expose.
 */
package evlaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import evlaria.content.inventory.InventoryIncrementQtyResult;
import evlaria.content.inventory.InventoryQtyChangeResult;
import evlaria.controllers.scan.InventoryScanOptions;
import evlaria.controllers.scan.WaypointScanResult;
import evlaria.driver.model.result.FindInventoryResult;
import evlaria.driver.model.result.FinishInventoryEditingResult;
import evlaria.models.scan.ScanData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A task's inventory through driverSdk(): 3 roses picked up at waypoint 11 (item 110) and dropped
 * off at waypoint 12 (item 120), their quantities, and their scans.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost(new JsonObject());
        host.addTask(100, 11, 12);
        host.onShift();
        host.awaitTask(100);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Finds an item in the server's task_inventories by id and fails the test if none matches.
     */
    private JsonObject serverItem(long id) {
        for (var item : host.server.task(100).getAsJsonArray("task_inventories")) {
            if (item.getAsJsonObject().get("id").getAsLong() == id) return item.getAsJsonObject();
        }
        throw new AssertionError("no item " + id);
    }

    /**
     * The accept call's first non-null result, whatever its kind.
     */
    private InventoryQtyChangeResult accept(long item, int quantity) {
        return SdkHost.await(host.sdk.getInventory().accept(item, quantity), r -> true);
    }

    @Test
    public void pickUpAndDropOff() {
        // Accepting all 3 at pickup and then at drop-off must succeed and reach the server's
        // quantity for each item.
        assertTrue(accept(110, 3) instanceof InventoryQtyChangeResult.Success);
        SdkHost.await(() -> serverItem(110).get("quantity").getAsInt() == 3);
        assertTrue(accept(120, 3) instanceof InventoryQtyChangeResult.Success);
        SdkHost.await(() -> serverItem(120).get("quantity").getAsInt() == 3);
    }

    @Test
    public void rejectPartOfTheDropOff() {
        // Accepting only 1 of the 3 at drop-off must not be an error.
        InventoryQtyChangeResult result = accept(120, 1);
        assertTrue(result.toString(), !(result instanceof InventoryQtyChangeResult.Error));
        // The rest is recorded as rejected: 3 original minus 1 accepted gives a rejected quantity
        // of 2.
        SdkHost.await(() -> serverItem(120).has("rejected_quantity") && serverItem(120).get("rejected_quantity").getAsInt() == 2);
        assertEquals(1, serverItem(120).get("quantity").getAsInt());
    }

    @Test
    public void changeQuantityOneUnitAtATime() {
        // Each increment adds one unit, so after steps 1, 2 and 3 the server's quantity should
        // equal the step count.
        for (int loaded = 1; loaded <= 3; loaded++) {
            InventoryIncrementQtyResult result = SdkHost.await(host.sdk.getInventory().incrementCurrentQuantity(110), r -> true);
            assertTrue(result.toString(), result instanceof InventoryIncrementQtyResult.Success);
            // The lambda below needs an effectively final copy of the loop counter.
            int expected = loaded;
            SdkHost.await(() -> serverItem(110).get("quantity").getAsInt() == expected);
        }
        // all 3 are loaded: no more
        InventoryIncrementQtyResult full = SdkHost.await(host.sdk.getInventory().incrementCurrentQuantity(110), r -> true);
        // A fourth increment goes past the original quantity of 3 and must report the item as
        // fully applied, not as another success.
        assertTrue(full.toString(), full instanceof InventoryIncrementQtyResult.ItemFullyApplied);

    }

    @Test
    public void findTheTaskOfAScannedBarcode() {
        // ROSES-100 is the scan string of both items, so the result groups items under their two
        // waypoints, 11 and 12, both of task 100.
        FindInventoryResult found = SdkHost.await(host.sdk.getScan().getTask()
                .findInventoryItems("ROSES-100", new InventoryScanOptions()), r -> true);
        assertTrue(found.toString(), found instanceof FindInventoryResult.Success);
        var byWaypoint = ((FindInventoryResult.Success) found).getResult();
        assertEquals(2, byWaypoint.size());
        byWaypoint.forEach((waypoint, items) -> assertEquals(100, waypoint.getTaskId()));
        // A barcode that matches no item gives an error result.
        FindInventoryResult missing = SdkHost.await(host.sdk.getScan().getTask()
                .findInventoryItems("TULIPS", new InventoryScanOptions()), r -> true);
        assertTrue(missing instanceof FindInventoryResult.Error);
    }

    @Test
    public void withScanAnyOneScanLoadsTheWholePickupOnTheServer() {
        // the merchant allows "scan any"; the driver logs in again and gets the new configuration
        host.sdk.getAuthentication().logout();
        // After logout the main looper is idled until quiet, so no leftover work from the first
        // session runs once the new configuration is in place.
        SdkHost.quiet();
        JsonObject configuration = new JsonObject();
        configuration.addProperty("allow_scan_any", true);
        // The configuration is replaced before logging in again, so the new session receives
        // allow_scan_any.
        host.server.setConfiguration(configuration);
        host.onShift();
        host.awaitTask(100);
        // One scan at the pickup waypoint should raise the SDK's local count for item 110 to 1.
        SdkHost.await(host.sdk.getScan().getTask().attachScan(11, new ScanData("ROSES-100", false)), r -> true);
        SdkHost.await(() -> host.client().inventoryMemoryStorage.getInventoryById(110).getCurrentQuantity() == 1);

        AtomicReference<FinishInventoryEditingResult> finished = new AtomicReference<>();
        // Finishing the edit goes through the client's executor directly. With scan-any on, the
        // server's quantity becomes the full 3, not the 1 that was scanned.
        host.client().inventoryActionsExecutor.finishInventoryEditing(100, 11, finished::set);
        SdkHost.await(finished);
        SdkHost.await(() -> serverItem(110).get("quantity").getAsInt() == 3);
    }

    @Test
    public void aScanAndItsResult() {
        WaypointScanResult scanned = SdkHost.await(host.sdk.getScan().getTask()
                .attachScan(11, new ScanData("ROSES-100", false)), r -> true);
        assertTrue(scanned.toString(), scanned instanceof WaypointScanResult.Success);
        // the server's answer (one unit loaded) reaches the SDK's item
        SdkHost.await(() -> host.client().inventoryMemoryStorage.getInventoryById(110).getCurrentQuantity() == 1);
        // The server must have recorded exactly one scan for the task.
        assertEquals(1, host.server.task(100).getAsJsonArray("scans").size());
    }
}
