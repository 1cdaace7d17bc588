/*
 * Exposes the Bluetooth adapter state as LiveData by listening for ACTION_STATE_CHANGED
 * broadcasts, but only while the LiveData has active observers. The receiver is registered in
 * onActive and unregistered in onInactive on the given context, and each valid state is posted to
 * observers.
 */
package evlaria.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData

class BluetoothStateLiveData(private val appContext: Context): LiveData<Int>(NO_STATE) {

    /**
     * Lazy, so that the same receiver instance is registered and later unregistered.
     */
    private val receiverLazy = lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED != intent.action) {
                    return
                }
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, NO_STATE)
                // A broadcast without EXTRA_STATE reads as -1 and is dropped.
                if (state == NO_STATE) {
                    return
                }
                postValue(state)
            }
        }
    }

    companion object {
        const val NO_STATE = -1
    }

    override fun onActive() {
        super.onActive()
        appContext.registerReceiver(receiverLazy.value, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onInactive() {
        super.onInactive()
        appContext.unregisterReceiver(receiverLazy.value)
    }
}
