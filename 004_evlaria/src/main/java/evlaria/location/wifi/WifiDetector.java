/*
 * Learns and matches the Wi-Fi networks seen at places, keyed by place id and BSSID. The
 * scheduling methods create one background handler on first use and post learn or got-home
 * requests to it. On the handler thread, learnPlaceWifiNetworks merges device scans into the place
 * history held by the scan provider. On the same thread, detectGotHomeByWifi runs
 * createDetectionForPlaceId and posts itself again until a regex match is found or the home id
 * leaves the pending set. calculateWifiDetectionResult sorts stored networks against the current
 * scan and saves per-place last-seen times, which loadData restores in the constructor.
 */
package evlaria.location.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import evlaria.location.home.DetectHomeByWifiCallback;
import evlaria.location.wifi.db.WifiScanProvider;
import evlaria.logging.BringgLog;
import evlaria.models.Home;
import evlaria.models.WifiDetectionConfig;
import evlaria.models.WifiNetworkScanHistory;
import evlaria.storage.kvs.KeyValueStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class WifiDetector {

    /**
     * Home ids with an active got-home poll; a queued request whose id is not here is dropped. It
     * is a synchronized wrapper because it is written by the scheduling and cancel methods and
     * read on the handler thread.
     */
    public final Set<Long> pendingGotHomeRequests = Collections.synchronizedSet(new HashSet<Long>());

    @NonNull
    public final Context context;

    @NonNull
    public final WifiScanProvider scanProvider;

    // map of place id -> timestamp
    public final Map<String, Long> oldestScanTimestamps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * These maps use case-insensitive ordering, so place ids that differ only in letter case share
     * one entry. This one holds the latest lastSeen among a place's known networks from the last
     * learn or detection pass.
     */
    public final Map<String, Long> mostRecentScanTimestamps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Per-place most recent scan time, recorded only when a detection was within Wi-Fi range. It
     * is saved as JSON under _last_seen_ts_map and reloaded by loadData.
     */
    public final Map<String, Long> lastSeenTimestamps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Place id mapped to the time learning was last scheduled. It throttles
     * schedulePlaceWifiLearning and also acts as a live flag for learnPlaceWifiNetworks, so
     * removing an entry cancels that place's queued learning.
     */
    public final Map<String, Long> placeLearnTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Newest lastSeen from any scan result processed, across all places. Every assignment is
     * guarded by a greater-than check, so it only moves forward. learnPlaceWifiNetworks compares
     * it before and after a pass to tell whether the device produced new scans.
     */
    @Nullable
    public Long lastDeviceScanTimestamp = null;

    @NonNull
    public final WifiScanHistorySerializer serializer;

    @NonNull
    public KeyValueStorage keyValueStorage;

    /**
     * Created lazily by the scheduling methods. learnPlaceWifiNetworks and detectGotHomeByWifi
     * post through it again and assume it exists, which holds when they run from its own messages.
     */
    public WifiDetectorHandler handler;

    public WifiDetector(@NonNull Context context, @NonNull KeyValueStorage kvs, @NonNull WifiScanProvider scanProvider, @NonNull WifiScanHistorySerializer serializer) {
        this.context = context;
        this.keyValueStorage = kvs;
        this.scanProvider = scanProvider;
        this.serializer = serializer;

        // Restores the saved last-seen times before any detection can overwrite them.
        loadData();
    }

    /**
     * Create a wifi detection record given a place
     *
     * @param placeId            the place id to create the detection for
     * @param detectionSettings wifi detection settings
     * @return The result of the detection
     */
    public WifiDetectionResult createDetectionForPlaceId(@NonNull String placeId, @NonNull WifiDetectionConfig detectionSettings) {
        BringgLog.debug("WIFI", "createDetectionForPlaceId: " + placeId);

        // A null history, meaning the place was never learned, becomes an empty map, so every
        // scanned network below is treated as new.
        Map<String, WifiNetworkScanHistory> placeNetworkHistory = getPlaceNetworkHistory(placeId);
        if(placeNetworkHistory == null) {
            placeNetworkHistory = Collections.emptyMap();
        }

        BringgLog.debug("WIFI", "getPlaceNetworkHistory: " + placeNetworkHistory.values().toString());


        // With no WifiManager there is no connected BSSID and no scan list, so the current scan is
        // empty and the result rests on history alone.
        WifiManager wifiManager = getWifiManager();
        String connectedWifiBSSID = null;
        if (wifiManager != null) {
            connectedWifiBSSID = getConnectedNetworkBBSID(wifiManager);
        }

        // get a list of all the scan results
        final List<ScanResult> results = wifiManager == null ? Collections.<ScanResult>emptyList() : wifiManager.getScanResults();

        BringgLog.debug("WIFI", "ScanResult: " + results.toString());


        // process the scan results into location detection format
        final Map<String, WifiNetworkScanHistory> currentScannedNetworks;

        if (wifiManager == null || results.isEmpty()) {
            currentScannedNetworks = Collections.emptyMap();
        } else {
            // new networks to be added to storage
            currentScannedNetworks = new HashMap<>();
            Long minLastSeen = null;
            Long maxLastSeen = null;
            for (final ScanResult result : results) {
                // Results without a BSSID cannot be matched to history and are skipped.
                if (result == null || TextUtils.isEmpty(result.BSSID)) continue;

                WifiNetworkScanHistory entry = placeNetworkHistory.get(result.BSSID);

                // A known network has its stored record updated with this sighting. The place's
                // oldest and most recent timestamps are then set to the running minimum and
                // maximum over the known networks seen so far in this pass. Example: known
                // networks last seen at 500, 300 and 800 leave oldest 300 and most recent 800.
                if (entry != null) {
                    final boolean isConnected = isConnected(connectedWifiBSSID, result.BSSID);
                    entry.onNetworkSeen(result);
                    entry.setIsConnected(isConnected);
                    placeNetworkHistory.put(result.BSSID, entry);

                    Long lastSeen = entry.getLastSeen();
                    if (lastSeen != null && (minLastSeen == null || (lastSeen < minLastSeen))) {
                        minLastSeen = lastSeen;
                    }

                    lastSeen = entry.getLastSeen();
                    if (lastSeen != null && (maxLastSeen == null || (lastSeen > maxLastSeen))) {
                        maxLastSeen = lastSeen;
                    }
                    if (minLastSeen != null) {
                        oldestScanTimestamps.put(placeId, minLastSeen);
                    }
                    if (maxLastSeen != null) {
                        mostRecentScanTimestamps.put(placeId, maxLastSeen);
                    }
                    if (maxLastSeen != null && (lastDeviceScanTimestamp == null || lastDeviceScanTimestamp < maxLastSeen)) {
                        lastDeviceScanTimestamp = maxLastSeen;
                    }

                } else {
                    // An unknown network gets a new record for this detection only. It is not
                    // added to placeNetworkHistory and does not move the per-place timestamps,
                    // only the device-wide one.
                    entry = new WifiNetworkScanHistory(placeId, result);
                    Long lastSeen = entry.getLastSeen();
                    if (lastSeen != null && (lastDeviceScanTimestamp == null || lastDeviceScanTimestamp < lastSeen)) {
                        lastDeviceScanTimestamp = lastSeen;
                    }
                }
                currentScannedNetworks.put(result.BSSID, entry);
            }
        }

        // The current map holds both matched and newly seen networks, keyed by BSSID.
        return calculateWifiDetectionResult(placeId, detectionSettings, placeNetworkHistory.values(),  currentScannedNetworks, connectedWifiBSSID);
    }

    /**
     * Schedule wifi scan for a specific place
     *
     * @param settings the wifi detection config
     * @param placeId     place to learn
     */
    public void schedulePlaceWifiLearning(@NonNull WifiDetectionConfig settings, @NonNull String placeId) {
        BringgLog.debug("WIFI", "schedulePlaceWifiLearning: " + placeId);
        // The handler and its thread are created once, on the first scheduling call.
        if (handler == null) {
            handler = createHandler();
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (!shouldLearnPlaceData(settings, placeId, currentTimeMillis))return;

        // The time is recorded before posting so that learnPlaceWifiNetworks sees the place as
        // live and the throttle window starts. The same time goes into the request so its age can
        // be checked when it is delivered.
        placeLearnTimestamps.put(placeId, currentTimeMillis);
        final LearnPlaceNetworksRequest request = new LearnPlaceNetworksRequest(settings, placeId, currentTimeMillis);
        final Message msg = handler.obtainMessage(WifiDetectorHandler.LEARN_PLACE_NETWORKS, request);
        handler.sendMessage(msg);
    }

    public void scheduleGotHomeDetection(@NonNull String placeId, @NonNull Home home, @NonNull DetectHomeByWifiCallback callback) {
        // Nothing is scheduled when the home's config turns off Wi-Fi got-home detection.
        if (!home.getHomeWifiDetectionConfig().useWifiToDetectGotHome()) return;

        BringgLog.debug("WIFI", "scheduleWifiToDetectGotHome: " + home.getId());

        if (handler == null) {
            handler = createHandler();
        }

        BringgLog.info("WifiDetector", "start home detection by wifi for home_id=" + home.getId());

        // The id must be pending before the request is posted, because detectGotHomeByWifi drops
        // requests whose id is absent. Callers stop the polling loop with
        // removePendingGotHomeRequest.
        addPendingGotHomeRequest(home.getId());
        final DetectHomeByWifiRequest request = new DetectHomeByWifiRequest(placeId, home.getHomeWifiDetectionConfig(), home.getId(), callback);
        handler.postDetectGotHomeByWifi(request);

    }

    public void removePendingGotHomeRequest(long homeId) {
        BringgLog.info("WifiDetector", "stop home detection by wifi for home_id=" + homeId);
        pendingGotHomeRequests.remove(homeId);
    }

    public void addPendingGotHomeRequest(long homeId) {
        BringgLog.info("WifiDetector", "stop home detection by wifi for home_id=" + homeId);
        pendingGotHomeRequests.add(homeId);
    }

    /**
     * Refuses learning while the place was last scheduled no more than the configured interval
     * ago, and the bound is inclusive. Example: learned at 1000 with an interval of 600, it
     * returns false at 1600 and true at 1601.
     */
    @VisibleForTesting
    public boolean shouldLearnPlaceData(@NonNull WifiDetectionConfig settings, @NonNull String placeId, long currentTimestamp) {
        final Long timeLearned = placeLearnTimestamps.get(placeId);
        if (timeLearned != null && (currentTimestamp - timeLearned) <= settings.getTimeBetweenPlaceLearningInterval()) {
            return false;
        }
        return true;
    }

    @VisibleForTesting
    public WifiDetectorHandler createHandler() {
        HandlerThread handlerThread = new HandlerThread("wifi_detector_handler");
        handlerThread.start();
        return new WifiDetectorHandler(this, handlerThread.getLooper());
    }

    /**
     * Runs on the handler thread and polls detection for the home's place. On success it fires the
     * callback once and clears the pending id. Any other outcome posts the same request again
     * after the config's got-home interval, until the id is removed.
     */
    public void detectGotHomeByWifi(@NonNull DetectHomeByWifiRequest request) {
        long homeId = request.getHomeId();

        if (!pendingGotHomeRequests.contains(homeId)) {
            BringgLog.info("WifiDetector", "discarding detect got home by wifi " + request);
            return;
        }

        final WifiDetectionResult result = createDetectionForPlaceId(request.getPlaceId(), request.getConfig());

        // detection success - notify listener and don't re-schedule
        if (result.getResult() == WifiDetection.MATCHING_NETWORKS_FOUND_BY_REGEX) {
            long finalHomeId = request.getHomeId();
            BringgLog.info("WifiDetector", "home detected by wifi, home_id=" + finalHomeId);

            request.getCallback().homeNetworkFound();
            removePendingGotHomeRequest(finalHomeId);
            return;
        }

        // re-schedule
        final Message msg = handler.obtainMessage(WifiDetectorHandler.DETECT_GOT_HOME_USING_WIFI, request);
        handler.sendMessageDelayed(msg, request.getConfig().getTimeBetweenGotHomeDetectionInterval());

    }


    /**
     * Runs on the handler thread and merges the device's current scan results into the place's
     * stored history, then saves it. Through postLearnPlaceDelayed it posts itself again while
     * scans are empty, all stale, or no newer than those already processed, until the request is
     * older than the learn expiration time.
     */
    public void learnPlaceWifiNetworks(@NonNull LearnPlaceNetworksRequest learnPlaceRequest) {
        final String placeId = learnPlaceRequest.getPlaceId();
        final WifiDetectionConfig config = learnPlaceRequest.getConfig();
        // A request older than the expiration window is dropped and the place's learn time is
        // removed, so the next schedulePlaceWifiLearning call is not throttled. Example: a request
        // created at 0 with expiration 300000 is dropped when handled at 300001.
        if (System.currentTimeMillis() - learnPlaceRequest.getTimestamp() > config.getLearnPlaceExpirationTime()) {
            placeLearnTimestamps.remove(placeId);
            BringgLog.warn("WifiDetector", "discarding expired learn place wifi, " + learnPlaceRequest);
            return;
        }

        final WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            // no wifi manager available
            return;
        }

        // stopPlaceDetection clears these timestamps, so requests already queued stop here.
        if (!placeLearnTimestamps.containsKey(placeId)) {
            // user already left the place
            return;
        }

        final List<ScanResult> results = wifiManager.getScanResults();
        if (results == null || results.isEmpty()) {
            // reschedule
            handler.postLearnPlaceDelayed(learnPlaceRequest);
            BringgLog.info("WifiDetector", "got empty scans from device, re-scheduling request=" + learnPlaceRequest);
            return;
        }

        String connectedWifiBSSID = getConnectedNetworkBBSID(wifiManager);

        // Null history means a first learn, so a new map is filled.
        Map<String, WifiNetworkScanHistory> placeNetworks = getPlaceNetworkHistory(placeId);
        if (placeNetworks == null) {
            placeNetworks = new HashMap<>();
        }

        final long timestamp = learnPlaceRequest.getTimestamp();
        final WifiDetectionConfig settings = learnPlaceRequest.getConfig();
        Long minLastSeen = null;
        Long maxLastSeen = null;
        // Snapshot used after the loop to tell whether any result carried a time newer than those
        // already seen.
        Long previousLastDeviceScan = lastDeviceScanTimestamp;
        boolean hasNonExpiredResults = false;
        for (ScanResult result : results) {
            if (result == null || TextUtils.isEmpty(result.BSSID)) continue;

            final boolean isConnected = isConnected(connectedWifiBSSID, result.BSSID);

            WifiNetworkScanHistory networkScanHistory = placeNetworks.get(result.BSSID);

            // New BSSIDs get a new record, and known ones add this sighting to their history.
            if (networkScanHistory == null) {
                networkScanHistory = new WifiNetworkScanHistory(placeId, result);
            } else {
                networkScanHistory.learnScanResult(result);
            }
            networkScanHistory.setIsConnected(isConnected);
            Long lastSeen = networkScanHistory.getLastSeen();
            // A network last seen more than the configured gap before the request's creation time
            // is not stored and does not count toward the min, max or device timestamps. A null
            // lastSeen counts as current. Example: request at 100000, lastSeen 40000 and limit
            // 30000 give 60000 > 30000, so the network is skipped.
            if (lastSeen != null && ((timestamp - lastSeen) > settings.getMaxTimeDiffToConsiderAsPlaceNetworkForLearning())) {
                continue;
            } else {
                hasNonExpiredResults = true;
            }
            placeNetworks.put(result.BSSID, networkScanHistory);
            lastSeen = networkScanHistory.getLastSeen();
            if (lastSeen != null && (minLastSeen == null || (lastSeen < minLastSeen))) {
                minLastSeen = lastSeen;
            }
            lastSeen = networkScanHistory.getLastSeen();
            if (lastSeen != null && (maxLastSeen == null || (lastSeen > maxLastSeen))) {
                maxLastSeen = lastSeen;
            }
            if (maxLastSeen != null && (lastDeviceScanTimestamp == null || lastDeviceScanTimestamp < maxLastSeen)) {
                lastDeviceScanTimestamp = maxLastSeen;
            }

        }


        // When every result was stale, nothing was added, so the request is posted again.
        if (!hasNonExpiredResults) {
            // reschedule
            handler.postLearnPlaceDelayed(learnPlaceRequest);
            BringgLog.info("WifiDetector", "processed [" + results.size() + "] scan results  - all are expired, re-scheduling request=" + learnPlaceRequest);
            return;
        }

        // If the device-wide newest time did not advance, the scan list is one already processed,
        // so storage is left alone and the request waits for a new scan. While that timestamp is
        // still null this check is passed.
        if (lastDeviceScanTimestamp != null && lastDeviceScanTimestamp.equals(previousLastDeviceScan)) {
            BringgLog.info("WifiDetector", "processed [" + results.size() + "] scan results" +
                    "  - no new scans found since last place scanning, re-scheduling request=" + learnPlaceRequest);
            handler.postLearnPlaceDelayed(learnPlaceRequest);
            return;
        }

        // Saves the whole merged place map, including known networks missing from this scan. The
        // pass's min and max lastSeen then become the place's oldest and most recent times.
        scanProvider.put(placeNetworks.values());


        onNetworkScanComplete(placeId, minLastSeen, maxLastSeen);
    }

    public boolean isConnected(@Nullable String connectedWifiBSSID, @NonNull String currWifiBSSID) {
        // A null connected BSSID, when not connected or there is no WifiManager, never matches.
        return connectedWifiBSSID != null && connectedWifiBSSID.equals(currWifiBSSID);
    }

    public boolean isLastResultExpired(@NonNull String placeId, long maxTimeMillisSinceLastSeenToConsiderValid) {
        // Uses the place's oldest recorded lastSeen, and a place with no record counts as expired.
        // Example: oldest 10000, now 70000 and limit 50000 give 60000 > 50000, so it returns true.
        Long lastResult = oldestScanTimestamps.get(placeId);
        if (lastResult == null) return true;

        final long now = System.currentTimeMillis();
        long diff = now - lastResult;
        return diff > maxTimeMillisSinceLastSeenToConsiderValid;
    }

    @Nullable
    public Long getMostRecentScanResultTimestamp(@NonNull String placeId) {
        return mostRecentScanTimestamps.get(placeId);
    }

    @Nullable
    public Long getOldestScanTimestamp(@NonNull String placeId) {
        return oldestScanTimestamps.get(placeId);
    }

    @Nullable
    public Long getLastDeviceScanTimestamp() {
        return lastDeviceScanTimestamp;
    }

    @Nullable
    public Map<String, WifiNetworkScanHistory> getPlaceNetworkHistory(@NonNull String placeId) {
        return scanProvider.get(placeId);
    }

    @CallSuper
    public void onNetworkScanComplete(@NonNull final String placeId, @Nullable final Long minLastSeen, @Nullable final Long maxLastSeen) {
        // Overrides must call super so the per-place timestamp maps stay updated. A null bound
        // leaves the earlier value in place.
        if (minLastSeen != null) {
            oldestScanTimestamps.put(placeId, minLastSeen);
        }

        if (maxLastSeen != null) {
            mostRecentScanTimestamps.put(placeId, maxLastSeen);
        }
    }

    public void loadData() {
        // Only the last-seen map is saved, so the other timestamp maps start empty each time the
        // detector is built. Parsed entries are merged into whatever the map already holds.
        String lastSeenTimestampsMapStr = keyValueStorage.getString("_last_seen_ts_map");
        if (TextUtils.isEmpty(lastSeenTimestampsMapStr)) return;
        lastSeenTimestamps.putAll(serializer.timeMapFromJsonString(lastSeenTimestampsMapStr));
    }

    /**
     * Calculate the wifi detection
     * Go over all the networks in the stored history
     *  for each network
     *      -can we find that network within the current scans ?
     *      -should we consider this network as "valid" network given the user config
     *          how many times was this network scanned ?
     *          when was this network scanned ?
     *      -have we connected to this network ?
     *      -was the network seen within the allowed level range ?
     * @param placeId the place id to create the detection for
     * @param settings wifi detection settings
     * @param rawHistoryNetworkScans stored wifi networks history
     * @param currentScannedNetworks scanned wifi networks for the given current location
     * @param connectedWifiBSSID BSSID of the currently connected network, or null
     * @return result of the detection
     */
    private WifiDetectionResult calculateWifiDetectionResult(String placeId, WifiDetectionConfig settings, Collection<WifiNetworkScanHistory> rawHistoryNetworkScans, Map<String, WifiNetworkScanHistory> currentScannedNetworks, @Nullable String connectedWifiBSSID) {
        // The TreeSet orders and removes duplicate history records using WifiNetworkScanHistory's
        // own comparison. Copying the current scans lets the connected BSSID be added without
        // changing the caller's map.
        TreeSet<WifiNetworkScanHistory> historyNetworkScans = new TreeSet<>(rawHistoryNetworkScans);
        Map<String, WifiNetworkScanHistory> detectionNetworks = new HashMap<>(currentScannedNetworks);  // scan result detection networks

        long detectionStartTimestamp = System.currentTimeMillis();

        int notSeenRecentlyCounter = 0;
        int usedCounter = 0;
        int connectionHistoryItemsCount = 0;
        long maxTimesSeenCount = 0;

        Set<WifiNetworkScanHistory> connectedNetworks = new LinkedHashSet<>();
        Set<WifiNetworkScanHistory> discardedNetworks = new LinkedHashSet<>();
        Set<WifiNetworkScanHistory> inRangeNetworks = new LinkedHashSet<>();
        Set<WifiNetworkScanHistory> notInRangeNetworks = new LinkedHashSet<>();
        Set<WifiNetworkScanHistory> unknownNetworks = new LinkedHashSet<>();

        // count scanned networks that were not seen within the valid time range
        for (WifiNetworkScanHistory localWifiNetwork : detectionNetworks.values()) {
            if (!localWifiNetwork.seenWithTimeRange(settings.getMaxTimeMillisSinceLastSeenToConsiderValid())) {
                notSeenRecentlyCounter++;
            }
        }

        if (!TextUtils.isEmpty(connectedWifiBSSID)) {
            // The connected BSSID is added with a null value, so containsKey treats it as present
            // even when it is missing from the scan list. detectionNetworks.values() then carries
            // that null into the result.
            detectionNetworks.put(connectedWifiBSSID, null);
        }

        // Each stored network is sorted into one group. Absent from the current detection means
        // unknown. Present but last seen outside the valid window means discarded. Otherwise it
        // counts as used, joins the connected set if it connected recently, and goes to in-range
        // or not-in-range by its signal level difference. The connection count and the highest
        // times-seen are gathered over all of history.
        for (WifiNetworkScanHistory rawNetwork : historyNetworkScans) {

            if (rawNetwork.getLastConnected() > 0) {
                connectionHistoryItemsCount++;
            }

            maxTimesSeenCount = Math.max(maxTimesSeenCount, rawNetwork.getTimesSeen());
            // getBSSID is dereferenced, so every stored record needs a non-null BSSID.
            boolean isConnected = rawNetwork.getBSSID(). equals(connectedWifiBSSID);

            rawNetwork.setIsConnected(isConnected);

            if (detectionNetworks.containsKey(rawNetwork.getBSSID())) {

                if (rawNetwork.seenWithTimeRange(settings.getMaxTimeMillisSinceLastSeenToConsiderValid())) {

                    usedCounter++;

                    if (rawNetwork.hasConnectedWithinTimeRange(settings.getMaxTimeFromLastWifiConnection())) {
                        connectedNetworks.add(rawNetwork);

                    }
                    if (rawNetwork.hasSeenWithinLevelRange(settings.getMaxWifiNetworkLevelDiffInPercent())) {
                        inRangeNetworks.add(rawNetwork);

                    } else {
                        notInRangeNetworks.add(rawNetwork);
                    }

                } else {
                    discardedNetworks.add(rawNetwork);
                }
            } else {
                unknownNetworks.add(rawNetwork);
            }
        }
        Set<WifiNetworkScanHistory> lowAppearanceNetworks = new LinkedHashSet<>();

        // In-range networks seen fewer times than the rounded product of the highest times-seen
        // count and the configured ratio move to low appearance. Example: a max of 10 and a ratio
        // of 0.3 give 3, so a network seen twice moves and one seen three times stays.
        long targetFoundByCount = Math.round(maxTimesSeenCount * settings.getTimesSeenMinValueRatioInPercent());
        // The loop iterates over a copy so inRangeNetworks can be changed inside it.
        for (WifiNetworkScanHistory inRangeNetwork : new HashSet<>(inRangeNetworks)) {
            // is considered low appearance even if the count is very low compared to max times seen
            if (inRangeNetwork.getTimesSeen() < targetFoundByCount) {
                inRangeNetworks.remove(inRangeNetwork);
                lowAppearanceNetworks.add(inRangeNetwork);
            }
        }

        // WifiDetectionResult derives its outcome from these sets and counts. The last argument is
        // how long this classification took, in milliseconds.
        WifiDetectionResult result = new WifiDetectionResult(
                placeId,
                settings,
                historyNetworkScans,
                connectedNetworks,
                inRangeNetworks,
                notInRangeNetworks,
                unknownNetworks,
                lowAppearanceNetworks,
                discardedNetworks,
                detectionNetworks.values(),
                notSeenRecentlyCounter,
                usedCounter,
                connectionHistoryItemsCount,
                getOldestScanTimestamp(placeId),
                getMostRecentScanResultTimestamp(placeId),
                getLastDeviceScanTimestamp(),
                System.currentTimeMillis() - detectionStartTimestamp);

        // When the outcome is within range, the place's most recent scan time becomes its
        // last-seen time. The whole map is then saved so it survives restarts through loadData.
        if (result.getResult().isWithinWifiRange()) {
            Long timestamp = result.getMostRecentScanResultTimestamp();
            if (timestamp != null) {
                lastSeenTimestamps.put(placeId, timestamp);
                keyValueStorage.save("_last_seen_ts_map", serializer.timeMapToJsonString(lastSeenTimestamps));
            }
        }

        // Set on every result, even out of range, so callers see the last in-range time, or null
        // if the place was never seen in range.
        result.setLastTimeSeen(lastSeenTimestamps.get(placeId));
        return result;
    }

    @Nullable
    public String getConnectedNetworkBBSID(@NonNull WifiManager wifiManager) {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Null connection info gives null, which isConnected treats as not connected.
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    @Nullable
    public WifiManager getWifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Clears the learn timestamps, so a request already being handled stops at its live check, and
     * removes queued learn messages. Got-home polling is not affected.
     */
    public void stopPlaceDetection() {
        placeLearnTimestamps.clear();
        if(handler != null) {
            handler.removeMessages(WifiDetectorHandler.LEARN_PLACE_NETWORKS);
        }
    }
}
