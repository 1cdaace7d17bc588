/*
 * Runnable that adds the given Break to the handler's breaksPersistentStorage; the storage is
 * looked up on the handler when run executes, not when the task is built.
 */
package app.callbacks.breaks;

import evlaria.content.breaks.BreakRemoteEventHandler;
import evlaria.models.Break;

public final class AddBreakTask implements Runnable {
    public final BreakRemoteEventHandler handler;
    public final Break breakItem;

    public AddBreakTask(BreakRemoteEventHandler breakRemoteEventHandler, Break breakItem) {
        this.handler = breakRemoteEventHandler;
        this.breakItem = breakItem;
    }

    @Override
    public final void run() {
        this.handler.breaksPersistentStorage.addBreak(this.breakItem);
    }
}
