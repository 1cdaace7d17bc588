/*
 * Pairs a battery level with a charging state and sorts the level into fixed bands: 0 to 30 is
 * low, 70 and above is high, and 31 to 69 is neither.
 */
package evlaria.controllers.monitored_objects

import android.os.BatteryManager
import evlaria.util.annotations.Mockable

/**
 * Model that represents the current battery state of the phone
 */
@Mockable
data class BatteryState(val level: Int, val chargingState: ChargingState) {

    fun isLow(): Boolean {
        // The inclusive range leaves out the UNKNOWN level of -1, so an unknown state never counts
        // as low.
        return (0..LOW_BATTERY_THRESHOLD).contains(level)
    }

    fun isHigh(): Boolean {
        return level >= HIGH_BATTERY_LEVEL
    }

    fun isCharging(): Boolean {
        return chargingState.isCharging()
    }

    fun isUnknown(): Boolean {
        return this == UNKNOWN
    }

    companion object {
        val UNKNOWN = BatteryState(-1, ChargingState(BatteryManager.BATTERY_STATUS_UNKNOWN, 0))
        const val LOW_BATTERY_THRESHOLD = 30
        const val HIGH_BATTERY_LEVEL = 70
    }
}
