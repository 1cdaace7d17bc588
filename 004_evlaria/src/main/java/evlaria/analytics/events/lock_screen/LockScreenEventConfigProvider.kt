/*
 * Supplies the configuration values that LockScreenEvent.addExtraProperties copies into extras on
 * each call.
 */
package evlaria.analytics.events.lock_screen

import com.google.gson.JsonObject

interface LockScreenEventConfigProvider {

    fun shouldLockScreenDisplayedWhileDriving(): Boolean

    val isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled: Boolean

    val parkingDetectorConfigurationAsJson: JsonObject
}
