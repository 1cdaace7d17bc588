/*
 * A receiver is registered only while the LiveData has active observers, and it turns each
 * battery-changed intent into a BatteryState of percentage and charging details. onActive sets the
 * value at once from the sticky intent; later broadcasts are posted.
 */
package evlaria.controllers.monitored_objects

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.lifecycle.LiveData

/**
 * The battery's level and charging state, from the system's battery broadcasts while observed.
 */
class BatteryLiveData(private val context: Context) : LiveData<BatteryState>() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            postValue(stateOf(intent))
        }
    }

    override fun onActive() {
        // the battery broadcast is sticky: registering gives the current state at once
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { value = stateOf(it) }
    }

    override fun onInactive() {
        context.unregisterReceiver(receiver)
    }

    private fun stateOf(intent: Intent): BatteryState {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Level is scaled to 100 with integer division: level 45 of scale 50 gives 90. A missing
        // level or a scale of zero or less gives -1.
        val percent = if (level < 0 || scale <= 0) -1 else level * 100 / scale
        return BatteryState(percent, ChargingState(
            intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN),
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)))
    }
}
