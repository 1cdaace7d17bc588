/*
 * Runnable that replaces the stored version of the given Break through the handler's
 * breaksPersistentStorage, with the storage looked up on the handler only when run executes.
 */
package app.callbacks.breaks;

import evlaria.content.breaks.BreakRemoteEventHandler;
import evlaria.models.Break;

public final class UpdateBreakTask implements Runnable {
    public final BreakRemoteEventHandler handler;
    public final Break breakItem;

    public UpdateBreakTask(BreakRemoteEventHandler breakRemoteEventHandler, Break breakItem) {
        this.handler = breakRemoteEventHandler;
        this.breakItem = breakItem;
    }

    @Override
    public final void run() {
        this.handler.breaksPersistentStorage.updateBreak(this.breakItem);
    }
}
