package evlaria.location.wifi.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.WifiNetworkScanHistory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The learned networks of each place, keyed by BSSID, read from and written to the scan storage.
 */
public class WifiScanProvider {
    @NonNull
    public final WifiScanStorage storage;

    public WifiScanProvider(@NonNull WifiScanStorage storage) {
        this.storage = storage;
    }

    /** Null while the storage is closed (before login). */
    @Nullable
    public Map<String, WifiNetworkScanHistory> get(@NonNull String placeId) {
        List<WifiNetworkScanHistory> history = storage.getScanHistoryByPlaceId(placeId);
        if (history == null) return null;
        Map<String, WifiNetworkScanHistory> networks = new HashMap<>();
        for (WifiNetworkScanHistory network : history) {
            networks.put(network.getBSSID(), network);
        }
        return networks;
    }

    public void put(@NonNull Collection<WifiNetworkScanHistory> networks) {
        for (WifiNetworkScanHistory network : networks) {
            storage.insertOrReplaceScanHistory(network);
        }
    }
}
