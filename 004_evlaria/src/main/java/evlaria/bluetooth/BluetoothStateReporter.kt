/*
 * Reports Bluetooth on or off to the server only while a shift is active. Shift status drives the
 * subscription. When the shift turns on and the device has neither Bluetooth nor BLE, it reports
 * false once; otherwise it observes BluetoothStateLiveData. When the shift turns off or becomes
 * null, it stops observing. Each report runs as a BluetoothStateReportTask on the network
 * executor.
 */
package evlaria.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.bluetooth.BluetoothStateReportTask
import app.bluetooth.FunctionObserver
import evlaria.connection.http.api.HomeApi
import evlaria.content.polling.PollingUserStateProvider
import evlaria.logging.BringgLog
import evlaria.util.Executors

class BluetoothStateReporter internal constructor(context: Context,
                                                  isShiftActive: LiveData<Boolean>,
                                                  @JvmField val userStateProvider: PollingUserStateProvider,
                                                  @JvmField val api: HomeApi,
                                                  private val executors: Executors) {

    @JvmField val tag = "BluetoothStateReporter"
    private val stateLiveData = BluetoothStateLiveData(context)
    private val hasBleFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    private val hasBluetoothFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)

    /**
     * Only STATE_ON and STATE_OFF are reported. Transitional states and the initial NO_STATE (-1),
     * which observeForever delivers at once, are ignored. Re-observing after a shift toggle
     * redelivers the last stored state, so that state is reported again.
     */
    private val stateObserver = Observer<Int> { bluetoothOn ->
        if (bluetoothOn == BluetoothAdapter.STATE_ON) {
            BringgLog.info(tag, "bluetooth is on")
            sendBluetoothStateToServer(true)
        } else if (bluetoothOn == BluetoothAdapter.STATE_OFF) {
            BringgLog.info(tag, "bluetooth is off")
            sendBluetoothStateToServer(false)
        }
    }

    init {
        // Receives every value, including null, which onShiftStatus treats as shift off.
        isShiftActive.observeForever(FunctionObserver(::onShiftStatus))
    }

    private fun sendBluetoothStateToServer(bluetoothEnabled: Boolean) {
        executors.network().execute(BluetoothStateReportTask(this, bluetoothEnabled))
    }

    private fun onShiftStatus(shiftOn: Boolean?) {
        if (shiftOn == true) {
            BringgLog.info(tag, "hasBluetoothFeature=$hasBluetoothFeature, hasBLEFeature=$hasBleFeature")
            if (!hasBluetoothFeature && !hasBleFeature) {
                executors.network().execute(BluetoothStateReportTask(this, false))
            } else {
                // Adding the same observer again on repeated true values does not duplicate it.
                // The first observer activates the LiveData, which registers its receiver.
                stateLiveData.observeForever(stateObserver)
            }
        } else {
            // Removing the last observer makes the LiveData inactive, which unregisters the
            // receiver. Removing an observer that was never added does nothing.
            stateLiveData.removeObserver(stateObserver)
        }
    }
}
