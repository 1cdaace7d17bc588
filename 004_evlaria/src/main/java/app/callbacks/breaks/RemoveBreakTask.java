/*
 * Runnable that removes the break with the given id from the handler's breaksPersistentStorage,
 * reading that storage from the handler only when run executes.
 */
package app.callbacks.breaks;

import evlaria.content.breaks.BreakRemoteEventHandler;

public final class RemoveBreakTask implements Runnable {
    public final BreakRemoteEventHandler handler;
    public final long breakId;

    public RemoveBreakTask(BreakRemoteEventHandler breakRemoteEventHandler, long breakId) {
        this.handler = breakRemoteEventHandler;
        this.breakId = breakId;
    }

    @Override
    public final void run() {
        this.handler.breaksPersistentStorage.removeBreak(this.breakId);
    }
}
