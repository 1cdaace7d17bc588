/*
 * Runnable that detaches the executor's networkObserver from its networkConnectivityData, so that
 * observer stops getting connectivity updates once this runs.
 */
package app.requests.cleanup;

import evlaria.connection.services.RequestQueueExecutor;

public final class ObserverRemover implements Runnable {
    public final RequestQueueExecutor executor;

    public ObserverRemover(RequestQueueExecutor requestQueueExecutor) {
        this.executor = requestQueueExecutor;
    }

    @Override
    public final void run() {
        this.executor.networkConnectivityData.removeObserver(this.executor.networkObserver);
    }
}
