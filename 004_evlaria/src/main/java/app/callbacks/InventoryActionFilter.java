/*
 * Runnable that copies the given items into a new list, keeping their order and leaving out every
 * item whose rule is ActionRule.UN_ALLOWED, then passes that list to the callback; the input
 * collection is not changed.
 */
package app.callbacks;

import evlaria.content.ResultCallback;
import evlaria.models.configuration.InventoryActionItem;
import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.ActionRule;

import java.util.ArrayList;
import java.util.Collection;

public final class InventoryActionFilter implements Runnable {
    public final ResultCallback callback;
    public final Collection items;

    public InventoryActionFilter(ResultCallback resultCallback, Collection collection) {
        this.callback = resultCallback;
        this.items = collection;
    }

    @Override
    public final void run() {
        Collection filtered = new ArrayList<>();
        for (Object element : this.items) {
            // Each element must be an InventoryActionItem or run throws ClassCastException; the
            // assignment shows InventoryActionItem is a TaskActionItem, which supplies getRule.
            TaskActionItem item = (InventoryActionItem) element;
            if (ActionRule.UN_ALLOWED != item.getRule()) {
                filtered.add(element);
            }
        }
        this.callback.onResult(filtered);
    }
}
