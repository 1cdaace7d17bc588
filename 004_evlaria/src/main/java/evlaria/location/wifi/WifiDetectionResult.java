/*
 * The constructor takes networks already sorted into groups by its caller, together with counters
 * and timestamps. It stores them as given and computes result once through detect; later changes
 * to the stored collections do not recompute it. lastTimeSeen is the only field that can change,
 * through its setter, and toJson includes it. toJson exports BSSID lists for the connected,
 * in-range, not-in-range and low-appearance groups, and only sizes for the other groups.
 */
package evlaria.location.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.models.WifiDetectionConfig;
import evlaria.models.WifiNetworkScanHistory;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * One Wi-Fi detection of a place: the learned networks sorted by what the current scan found of
 * them, and the outcome they lead to.
 */
public class WifiDetectionResult {
    @NonNull public final String placeId;
    /**
     * The place's learned networks. When this is empty the result is NO_PLACE_HISTORY, unless the
     * regex step has already matched.
     */
    @NonNull public final Collection<WifiNetworkScanHistory> historyNetworks;
    @NonNull public final Collection<WifiNetworkScanHistory> connectedNetworks;
    @NonNull public final Collection<WifiNetworkScanHistory> inRangeNetworks;
    @NonNull public final Collection<WifiNetworkScanHistory> notInRangeNetworks;
    @NonNull public final Collection<WifiNetworkScanHistory> unknownNetworks;
    @NonNull public final Collection<WifiNetworkScanHistory> lowAppearanceNetworks;
    @NonNull public final Collection<WifiNetworkScanHistory> discardedNetworks;
    /**
     * The current scan. It is the only group tested against the name regex, and the only one that
     * tells NO_SCAN_RESULTS apart from NOT_IN_RANGE.
     */
    @NonNull public final Collection<WifiNetworkScanHistory> scannedNetworks;
    public final int notSeenRecentlyCount;
    public final int usedCount;
    public final int connectionHistoryItemsCount;
    /**
     * These nullable timestamps are written by Gson's addProperty as JSON null when absent.
     */
    @Nullable public final Long oldestScanResultTimestamp;
    @Nullable public final Long mostRecentScanResultTimestamp;
    @Nullable public final Long lastDeviceScanTimestamp;
    public final long detectionRuntimeMillis;
    @NonNull public final WifiDetection result;
    /**
     * Null until setLastTimeSeen is called; it takes no part in detect.
     */
    @Nullable public Long lastTimeSeen;

    public WifiDetectionResult(@NonNull String placeId, @NonNull WifiDetectionConfig settings,
                               @NonNull Collection<WifiNetworkScanHistory> historyNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> connectedNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> inRangeNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> notInRangeNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> unknownNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> lowAppearanceNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> discardedNetworks,
                               @NonNull Collection<WifiNetworkScanHistory> scannedNetworks,
                               int notSeenRecentlyCount, int usedCount, int connectionHistoryItemsCount,
                               @Nullable Long oldestScanResultTimestamp, @Nullable Long mostRecentScanResultTimestamp,
                               @Nullable Long lastDeviceScanTimestamp, long detectionRuntimeMillis) {
        this.placeId = placeId;
        this.historyNetworks = historyNetworks;
        this.connectedNetworks = connectedNetworks;
        this.inRangeNetworks = inRangeNetworks;
        this.notInRangeNetworks = notInRangeNetworks;
        this.unknownNetworks = unknownNetworks;
        this.lowAppearanceNetworks = lowAppearanceNetworks;
        this.discardedNetworks = discardedNetworks;
        this.scannedNetworks = scannedNetworks;
        this.notSeenRecentlyCount = notSeenRecentlyCount;
        this.usedCount = usedCount;
        this.connectionHistoryItemsCount = connectionHistoryItemsCount;
        this.oldestScanResultTimestamp = oldestScanResultTimestamp;
        this.mostRecentScanResultTimestamp = mostRecentScanResultTimestamp;
        this.lastDeviceScanTimestamp = lastDeviceScanTimestamp;
        this.detectionRuntimeMillis = detectionRuntimeMillis;
        // Must stay the last assignment, because detect reads the scanned, history, connected and
        // in-range fields. Called earlier, it would see them still null.
        this.result = detect(settings);
    }

    /**
     * A scanned network named as the regex asks wins; then a place network the device is connected
     * to; then enough place networks seen at their usual level.
     */
    @NonNull
    private WifiDetection detect(@NonNull WifiDetectionConfig settings) {
        String regex = settings.getNetworkNameRegex();
        // A null or empty regex skips the regex step. An invalid pattern makes compile throw, so
        // the constructor throws too.
        if (regex != null && !regex.isEmpty()) {
            Pattern pattern = Pattern.compile(regex);
            for (WifiNetworkScanHistory network : scannedNetworks) {
                // the connected network may stand in the scan as null
                if (network != null && pattern.matcher(network.getSSID()).matches()) {
                    // matches() needs the whole SSID to fit the pattern. For example, "Home.*"
                    // matches "HomeNet", but "Home" does not match "MyHome".
                    return WifiDetection.MATCHING_NETWORKS_FOUND_BY_REGEX;
                }
            }
        }
        // The order decides ties. A regex match beats missing history, and missing history beats a
        // connected network. For example, empty history with a non-empty connected group gives
        // NO_PLACE_HISTORY.
        if (historyNetworks.isEmpty()) return WifiDetection.NO_PLACE_HISTORY;
        if (!connectedNetworks.isEmpty()) return WifiDetection.CONNECTED_TO_PLACE_NETWORK;
        // The isEmpty check means a configured minimum of 0 or less still needs at least one
        // in-range network. With a minimum of 2 and one in-range network, the result falls through
        // to the last line.
        if (!inRangeNetworks.isEmpty() && inRangeNetworks.size() >= settings.getMinInRangeNetworksForInRangeDetection()) {
            return WifiDetection.IN_RANGE;
        }
        // A non-empty scan without enough in-range networks gives NOT_IN_RANGE; only an empty scan
        // gives NO_SCAN_RESULTS.
        return scannedNetworks.isEmpty() ? WifiDetection.NO_SCAN_RESULTS : WifiDetection.NOT_IN_RANGE;
    }

    @NonNull
    public WifiDetection getResult() {
        return result;
    }

    @Nullable
    public Long getMostRecentScanResultTimestamp() {
        return mostRecentScanResultTimestamp;
    }

    public void setLastTimeSeen(@Nullable Long lastTimeSeen) {
        this.lastTimeSeen = lastTimeSeen;
    }

    @NonNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("place_id", placeId);
        json.addProperty("result", result.name());
        json.add("connected", bssids(connectedNetworks));
        json.add("in_range", bssids(inRangeNetworks));
        json.add("not_in_range", bssids(notInRangeNetworks));
        json.add("low_appearance", bssids(lowAppearanceNetworks));
        json.addProperty("history_count", historyNetworks.size());
        json.addProperty("unknown_count", unknownNetworks.size());
        json.addProperty("discarded_count", discardedNetworks.size());
        json.addProperty("scanned_count", scannedNetworks.size());
        json.addProperty("not_seen_recently_count", notSeenRecentlyCount);
        json.addProperty("used_count", usedCount);
        json.addProperty("connection_history_count", connectionHistoryItemsCount);
        json.addProperty("oldest_scan_ts", oldestScanResultTimestamp);
        json.addProperty("most_recent_scan_ts", mostRecentScanResultTimestamp);
        json.addProperty("last_device_scan_ts", lastDeviceScanTimestamp);
        json.addProperty("last_time_seen", lastTimeSeen);
        json.addProperty("runtime_ms", detectionRuntimeMillis);
        return json;
    }

    @NonNull
    private static JsonArray bssids(@NonNull Collection<WifiNetworkScanHistory> networks) {
        JsonArray array = new JsonArray();
        // Adds each network's BSSID, so every element of these groups must be non-null, unlike
        // elements of the scanned group.
        for (WifiNetworkScanHistory network : networks) array.add(network.getBSSID());
        return array;
    }

    @NonNull
    @Override
    public String toString() {
        return "WifiDetectionResult{placeId=" + placeId + ", result=" + result + ", inRange=" + inRangeNetworks.size()
                + ", connected=" + connectedNetworks.size() + ", history=" + historyNetworks.size() + "}";
    }
}
