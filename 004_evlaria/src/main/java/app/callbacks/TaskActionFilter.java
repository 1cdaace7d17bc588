/*
 * Runnable that builds a new list of the given TaskActionItem elements whose rule is not
 * ActionRule.UN_ALLOWED, in input order, and passes it to the callback.
 */
package app.callbacks;

import evlaria.content.ResultCallback;
import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.ActionRule;

import java.util.ArrayList;
import java.util.Collection;

public final class TaskActionFilter implements Runnable {
    public final ResultCallback callback;
    public final Collection items;

    public TaskActionFilter(ResultCallback resultCallback, Collection collection) {
        this.callback = resultCallback;
        this.items = collection;
    }

    @Override
    public final void run() {
        Collection filtered = new ArrayList<>();
        for (Object element : this.items) {
            TaskActionItem item = (TaskActionItem) element;
            // Only the exact UN_ALLOWED value is excluded, so an item whose rule is null is kept.
            if (ActionRule.UN_ALLOWED != item.getRule()) {
                filtered.add(element);
            }
        }
        this.callback.onResult(filtered);
    }
}
