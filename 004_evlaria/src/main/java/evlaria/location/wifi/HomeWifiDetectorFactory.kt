package evlaria.location.wifi

import android.content.Context
import evlaria.location.home.HomeWifiDetector
import evlaria.location.wifi.db.WifiScanProvider
import evlaria.location.wifi.db.WifiScanStorage
import evlaria.storage.kvs.KeyValueStorage

/**
 * Builds the home Wi-Fi detector over the stored scans of each place.
 */
object HomeWifiDetectorFactory {
    fun createHomeWifiDetector(context: Context, keyValueStorage: KeyValueStorage, scanStorage: WifiScanStorage): HomeWifiDetector =
        HomeWifiDetector(WifiDetector(context, keyValueStorage, WifiScanProvider(scanStorage), WifiScanHistorySerializer()))
}
