/*
 * A Runnable that, when run, hands the given inventories to the executor's task storage in a
 * single updateInventories call, on whichever thread runs it.
 */
package inventory.update;

import evlaria.content.inventory.InventoryUpdateExecutor;

import java.util.Collection;

public final class InventoryUpdateTask implements Runnable {
   public final InventoryUpdateExecutor executor;
   public final Collection inventories;
   public InventoryUpdateTask(InventoryUpdateExecutor executor, Collection inventories) {
      this.executor = executor;
      this.inventories = inventories;
   }

   public final void run() {
      this.executor.getTasksStorage().updateInventories(this.inventories);
   }
}
