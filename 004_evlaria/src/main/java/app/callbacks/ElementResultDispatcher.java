/*
 * Runnable that, when run, takes the request held in the listener's val$b field and passes that
 * request's val$a.element, cast to String, to the request's own val$b via onResult.
 */
package app.callbacks;

import evlaria.content.TaskPropertiesInjector$PropertyRequest;
import evlaria.content.TaskPropertiesInjector$PropertyRequest$Listener;

public final class ElementResultDispatcher implements Runnable {
    public final TaskPropertiesInjector$PropertyRequest$Listener listener;

    public ElementResultDispatcher(TaskPropertiesInjector$PropertyRequest$Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        TaskPropertiesInjector$PropertyRequest request = this.listener.val$b;
        request.val$b.onResult((String) request.val$a.element);
    }
}
