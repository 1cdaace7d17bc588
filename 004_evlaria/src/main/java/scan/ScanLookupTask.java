/*
 * Looks up the task that owns an inventory scan string and always answers the callback through the
 * main-thread executor. A found task is reported as belonging to a different task, and a miss is
 * reported with ITEM_NOT_FOUND.
 */
package scan;

import evlaria.controllers.scan.ScanActionsExecutor;
import evlaria.controllers.scan.ScanCallback;
import evlaria.driver.model.result.InventoryScanResult;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.tasks.Task;

public final class ScanLookupTask implements Runnable {
    public final ScanActionsExecutor executor;
    public final String scanString;
    public final ScanCallback callback;

    public ScanLookupTask(ScanActionsExecutor executor, String scanString, ScanCallback callback) {
        this.executor = executor;
        this.scanString = scanString;
        this.callback = callback;
    }

    public final void run() {
        // The lookup runs on whatever thread runs this task; only the callback calls are posted to
        // the main-thread executor.
        final Task task = executor.findTaskByInventoryScanString(scanString);
        // Any match is reported as a different task, because the lookup result is not compared
        // with a current task here.
        if (task != null) {
            BringgLog.info(LogTag.INVENTORY_SCAN, "inventory belongs to different task: scanString: " + this.scanString + ", task_id:" + task.getId());
            executor.executors.mainThread().execute(new Runnable() {
                public final void run() {
                    callback.onInventoryBelongsToDifferentTask(task);
                }
            });
        } else {
            BringgLog.info(LogTag.INVENTORY_SCAN, "inventory not found: scanString: " + this.scanString);
            executor.executors.mainThread().execute(new Runnable() {
                public final void run() {
                    callback.onError(InventoryScanResult.ErrorCode.ITEM_NOT_FOUND);
                }
            });
        }

    }
}
