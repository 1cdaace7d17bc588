/*
 * Runnable that passes the given scan result unchanged to the callback's onResult, letting the
 * delivery be run on whatever thread executes it.
 */
package app.callbacks.inventory;

import evlaria.content.ResultCallback;
import evlaria.driver.model.result.FloatingInventoryScanResult;

public final class ScanResultTask implements Runnable {
    public final ResultCallback callback;
    public final FloatingInventoryScanResult scanResult;

    public ScanResultTask(ResultCallback resultCallback, FloatingInventoryScanResult floatingInventoryScanResult) {
        this.callback = resultCallback;
        this.scanResult = floatingInventoryScanResult;
    }

    @Override
    public final void run() {
        this.callback.onResult(this.scanResult);
    }
}
