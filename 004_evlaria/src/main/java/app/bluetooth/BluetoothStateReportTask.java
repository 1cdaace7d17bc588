/*
 * Runnable that sends one Bluetooth on/off state through the reporter's api and logs whether the
 * call succeeded.
 */
package app.bluetooth;

import evlaria.bluetooth.BluetoothStateReporter;
import evlaria.logging.BringgLog;
import evlaria.models.BluetoothTrigger;

public final class BluetoothStateReportTask implements Runnable {
    public final BluetoothStateReporter reporter;
    public final boolean state;

    public BluetoothStateReportTask(BluetoothStateReporter bluetoothStateReporter, boolean state) {
        this.reporter = bluetoothStateReporter;
        this.state = state;
    }

    @Override
    public final void run() {
        // The state is sent only when the user is both authenticated and on shift; otherwise
        // nothing is sent and nothing is logged.
        if (reporter.userStateProvider.isAuthenticated() && reporter.userStateProvider.isOnShift()) {
            if (reporter.api.updateBluetoothState(state, BluetoothTrigger.DEFAULT)) {
                BringgLog.debug(reporter.tag, "BT state reported successfully, state = " + state);
            } else {
                BringgLog.debug(reporter.tag, "Failed to report BT state, state = " + state);
            }
        }
    }
}
