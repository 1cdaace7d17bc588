/*
 * Runnable that widens a multiple-items scan result. It takes the serial of the first found item
 * and looks up every item with that serial in the executor's user inventory. It then passes the
 * union of the found items and those stored items to the callback, wrapped in a new
 * MultipleItemsFound.
 */
package app.callbacks.inventory;

import evlaria.content.ResultCallback;
import evlaria.content.floating_inventory.FloatingInventoryActionExecutor;
import evlaria.driver.model.result.FloatingInventoryScanResult;

import kotlin.collections.CollectionsKt;

public final class MultipleItemsMergeTask implements Runnable {
    public final FloatingInventoryActionExecutor executor;
    public final ResultCallback callback;
    public final FloatingInventoryScanResult scanResult;

    public MultipleItemsMergeTask(FloatingInventoryActionExecutor floatingInventoryActionExecutor, ResultCallback resultCallback, FloatingInventoryScanResult floatingInventoryScanResult) {
        this.executor = floatingInventoryActionExecutor;
        this.callback = resultCallback;
        this.scanResult = floatingInventoryScanResult;
    }

    /**
     * The scan result must be a MultipleItemsFound holding at least one item, or the cast or
     * first() throws. Kotlin's union returns a Set: the found items come first in their order,
     * stored items not already present follow, and equal elements appear once.
     */
    @Override
    public final void run() {
        // merges the found items with all stored items sharing the first item's serial
        this.callback.onResult(new FloatingInventoryScanResult.MultipleItemsFound(CollectionsKt.union(
                ((FloatingInventoryScanResult.MultipleItemsFound) this.scanResult).getItems(),
                this.executor.getUserInventory().getItemsBySerial(CollectionsKt.first(
                        ((FloatingInventoryScanResult.MultipleItemsFound) this.scanResult).getItems()).getSerial()))));
    }
}
