/*
 * Keeps the latest battery state and listens to BatteryLiveData only while the shift LiveData is
 * true. Each update replaces the stored state. When the update enters or leaves the low range, or
 * charging starts or stops, the location frequency callback is notified, and a low or high level
 * also sends a battery message through the real-time API.
 */
package evlaria.controllers.monitored_objects

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import evlaria.connection.realtime.api.BatteryRealTimeApi
import evlaria.location.updates.LocationFrequencyCallback
import evlaria.providers.BatteryStateProvider

internal class BatteryMonitor(
    val context: Context,
    isShiftActive: LiveData<Boolean>,
    private val locationFrequencyCallback: LocationFrequencyCallback,
    private val realTimeApi: BatteryRealTimeApi
) : BatteryStateProvider {
    companion object {
        const val TAG = "BatteryMonitor"
    }

    private var currentBatteryState = BatteryState.UNKNOWN
    private val batteryLiveData = BatteryLiveData(context)
    /**
     * The same observer instance is added and removed, so a false shift value detaches exactly the
     * object that a true value attached.
     */
    private val batteryStateObserver = Observer<BatteryState> {
        onBatteryStateChange(it)
    }

    init {
        isShiftActive.observeForever(Observer(::onShiftStatus))
    }

    // Battery changes are only observed while the shift is active
    private fun onShiftStatus(isActive: Boolean) {
        if (isActive) {
            batteryLiveData.observeForever(batteryStateObserver)
        } else {
            batteryLiveData.removeObserver(batteryStateObserver)
        }
    }

    override fun getBatteryState(): BatteryState = currentBatteryState

    @VisibleForTesting
    fun onBatteryStateChange(newBatteryState: BatteryState) {
        // Both checks compare against the old state, so they must run before it is replaced; for
        // example, going from level 40 to 25 while not charging turns isLow from false to true and
        // counts as a change.
        val batteryStateChanged = isChangeInLowBattery(getBatteryState(), newBatteryState) ||
                isChangeInCharging(getBatteryState(), newBatteryState)
        currentBatteryState = newBatteryState

        if (batteryStateChanged) {
            locationFrequencyCallback.onLocationUpdateBaseFrequencyChanged()
            // A level from 31 to 69 is neither low nor high, so only the frequency callback fires,
            // for example when charging starts at level 50.
            when {
                getBatteryState().isLow() -> realTimeApi.sendLowBattery()
                getBatteryState().isHigh() -> realTimeApi.sendHighBattery()
            }
        }
    }

    @VisibleForTesting
    fun isChangeInLowBattery(currentBatteryState: BatteryState, newBatteryState: BatteryState): Boolean =
            currentBatteryState.isLow() xor newBatteryState.isLow()

    @VisibleForTesting
    fun isChangeInCharging(currentBatteryState: BatteryState, newBatteryState: BatteryState): Boolean =
            currentBatteryState.isCharging() xor newBatteryState.isCharging()
}
