package evlaria.location.wifi.db;

import androidx.annotation.NonNull;

import evlaria.models.WifiNetworkScanHistory;

import java.util.List;

/**
 * Keeps what was learned of the Wi-Fi networks seen at each place.
 */
public interface WifiScanStorage {
    @NonNull
    List<WifiNetworkScanHistory> getScanHistoryByPlaceId(@NonNull String placeId);

    void insertOrReplaceScanHistory(@NonNull WifiNetworkScanHistory scanHistory);
}
