/*
 * Gives access to the InventoryActions object, declared as never null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.content.inventory.InventoryActions;

public interface InventoryActionsProvider {
    @NonNull
    InventoryActions getInventoryActions();
}
