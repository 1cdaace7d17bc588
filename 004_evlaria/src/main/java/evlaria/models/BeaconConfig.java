/*
 * Holds beacon detection settings, parsed from a JSON object or, with the no-argument constructor,
 * set from defaults. The JSON constructor reads each key with a fallback, converts delays from
 * seconds to milliseconds, limits scan and match modes to known values through sanitizeScanMode
 * and sanitizeMatchMode, and stores beacon ids and per-detector BeaconDetectorConfig entries in
 * unmodifiable sets. All fields are final, so an instance does not change after construction, and
 * equals and hashCode cover every field. isBeaconDetectionApiSupported combines the configured API
 * with the running SDK level to decide whether a given detection API may be used.
 */
package evlaria.models;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.beacon.BeaconDetectionApi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defines the values for "beacon"
 */
public class BeaconConfig
{
    public static final String PARAM_NAME_BEACON_IDS = "beacon_ids";
    public static final String PARAM_MAX_VALID_DELAY_SECONDS = "max_valid_delay_seconds";
    public static final String PARAM_ENTER_HOME_VALID_DELAY = "enter_home_valid_delay_seconds";
    public static final String PARAM_SAFE_GEOFENCE_RADIUS_FOR_BEACON = "safe_geofence_radius_for_beacon";
    public static final String PARAM_MAX_VALID_DELAY_FOR_DRIVE_BY = "max_valid_delay_for_drive_by_seconds";
    public static final String PARAM_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS = "look_for_beacon_interval_in_seconds";
    public static final String PARAM_NAME_BEACON_DETECTION_API = "beacon_detection_api";
    public static final String PARAM_NAME_NATIVE_DETECTORS_CONFIG = "detectors";
    public static final String PARAM_NAME_DETECTOR_NAME = "detector_name";
    public static final String PARAM_NAME_AUTO_BLUETOOTH_MANAGEMENT_MODE = "automatic_bluetooth_management";



    /**
     * Scan mode values accepted by sanitizeScanMode; any other number is replaced with
     * SCAN_MODE_LOW_POWER.
     */
    public static final int SCAN_MODE_OPPORTUNISTIC = -1;

    public static final int SCAN_MODE_LOW_POWER = 0;

    public static final int SCAN_MODE_BALANCED = 1;

    public static final int SCAN_MODE_LOW_LATENCY = 2;


    public static final String PARAM_NATIVE_BEACON_DETECTION_SCAN_MODE = "native_beacon_detector_scan_mode";


    /**
     * Match mode values accepted by sanitizeMatchMode and by the inline check in
     * parseDetectorParams; anything else becomes MATCH_MODE_AGGRESSIVE.
     */
    public static final int MATCH_MODE_AGGRESSIVE = 1;

    public static final int MATCH_MODE_STICKY = 2;


    public static final String PARAM_NATIVE_BEACON_DETECTION_MATCH_MODE = "native_beacon_detector_match_mode";


    /**
     * The default beacon detection API to be used
     */
    public static final BeaconDetectionApi DEFAULT_BEACON_DETECTION_API = BeaconDetectionApi.ALT_BEACON;

    /**
     * Passed to BeaconDetectionApi.getById as the fallback when the top-level beacon_detection_api
     * key is missing.
     */
    private static final int DEFAULT_BEACON_DETECTION_API_ID = DEFAULT_BEACON_DETECTION_API.getId();

    public static final int DEFAULT_NATIVE_BEACON_DETECTION_SCAN_MODE = SCAN_MODE_LOW_POWER;

    public static final int DEFAULT_NATIVE_BEACON_DETECTION_MATCH_MODE = MATCH_MODE_AGGRESSIVE;

    public static final AutoBluetoothManagementMode DEFAULT_AUTO_BLUETOOTH_MANAGEMENT_MODE = AutoBluetoothManagementMode.DISABLED;

    //in seconds
    public static final long DEFAULT_MAX_VALID_DELAY_SECONDS = 5 * 60;

    /**
     * Like the other delay defaults this is in seconds; both constructors multiply it by 1000, so
     * 5 * 60 = 300 s is stored as 300000 ms.
     */
    public static final long DEFAULT_ENTER_HOME_VALID_DELAY  = 5 * 60;

    public static final long DEFAULT_MAX_VALID_DELAY_FOR_DRIVE_BY = 60;

    /**
     * Fallback interval both for regionExitPeriodSeconds and for each detector entry that omits
     * the key.
     */
    private static final int DEFAULT_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS = 10;

    public static final int DEFAULT_SAFE_ENTER_HOME_GEOFENCE_RADIUS_FOR_BEACON = 400;

    /**
     * Passed to BeaconDetectionApi.getById when a detector entry has no API key, instead of the
     * top-level default id.
     */
    private static final int INVALID_DETECTION_API_ID = -1;

    @NonNull
    private final Collection<String> beaconIds;

    private final long maxDifferenceTs; //in millis for easy compare

    /**
     * Also in milliseconds, though the name does not say so: the constructors multiply the JSON
     * seconds by 1000.
     */
    private final long enterHomeValidDelay;

    private final int safeGeofenceRadiusForBeacon;

    private final long maxValidDelayForDriveBy; //in millis for easier compare

    /**
     * Read from the look_for_beacon_interval_in_seconds key, not from a key named after this
     * field.
     */
    private final int regionExitPeriodSeconds;  //how much time we stay in the region before leave event

    @NonNull
    private final BeaconDetectionApi beaconDetectionApiConfig;

    /**
     * Scan and match modes always hold one of the SCAN_MODE_ and MATCH_MODE_ values: the JSON
     * constructor passes them through the sanitize methods and the other constructor uses the
     * defaults.
     */
    private final int nativeBeaconScanMode;

    private final int nativeBeaconMatchMode;

    /**
     * Parsed from the detectors array; entries whose fields are all equal collapse into one
     * element.
     */
    @NonNull
    private final Set<BeaconDetectorConfig> detectorParams;

    @NonNull
    private final AutoBluetoothManagementMode autoBluetoothManagementMode;

    //ensures that valid values were sent. otherwise returns defaults
    public int sanitizeScanMode(int candidate)
    {
        // Example: 3 is not listed and returns 0 (SCAN_MODE_LOW_POWER); -1 is kept as
        // SCAN_MODE_OPPORTUNISTIC.
        if ((candidate == SCAN_MODE_LOW_POWER)||
            (candidate == SCAN_MODE_LOW_LATENCY)||
            (candidate == SCAN_MODE_OPPORTUNISTIC)||
            (candidate == SCAN_MODE_BALANCED))
        {
            return candidate;
        }
        else
        {
            return DEFAULT_NATIVE_BEACON_DETECTION_SCAN_MODE;
        }
    }

    //ensures that valid values were sent. otherwise returns defaults
    public int sanitizeMatchMode(int candidate)
    {
        // Example: 0 returns MATCH_MODE_AGGRESSIVE (1), while 2 is kept as MATCH_MODE_STICKY.
        if ((candidate == MATCH_MODE_AGGRESSIVE)||
            (candidate == MATCH_MODE_STICKY))
        {
            return candidate;
        }
        else
        {
            return DEFAULT_NATIVE_BEACON_DETECTION_MATCH_MODE;
        }
    }

    /**
     * Every lookup uses an opt method with a fallback, so missing keys never throw and a value
     * that cannot be read as a number falls back the same way. The three delays are multiplied by
     * 1000, so max_valid_delay_seconds 120 is stored as 120000. The sanitize and parse methods
     * read no fields, so the order in which fields are assigned here does not affect them.
     */
    public BeaconConfig(@Nullable JSONObject jsonConfig)
    {
        JSONObject json = jsonConfig != null ? jsonConfig : new JSONObject();  //I want to pass this thru all fields parsers so I want it not null

        maxDifferenceTs = json.optLong(PARAM_MAX_VALID_DELAY_SECONDS, DEFAULT_MAX_VALID_DELAY_SECONDS) * 1000 ;
        enterHomeValidDelay = json.optLong(PARAM_ENTER_HOME_VALID_DELAY, DEFAULT_ENTER_HOME_VALID_DELAY) * 1000 ;
        safeGeofenceRadiusForBeacon = json.optInt(PARAM_SAFE_GEOFENCE_RADIUS_FOR_BEACON, DEFAULT_SAFE_ENTER_HOME_GEOFENCE_RADIUS_FOR_BEACON);
        maxValidDelayForDriveBy = json.optLong(PARAM_MAX_VALID_DELAY_FOR_DRIVE_BY, DEFAULT_MAX_VALID_DELAY_FOR_DRIVE_BY) * 1000 ;
        regionExitPeriodSeconds = json.optInt(PARAM_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS, DEFAULT_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS);
        // What an unknown API id maps to is decided inside BeaconDetectionApi.getById.
        beaconDetectionApiConfig = BeaconDetectionApi.getById(json.optInt(PARAM_NAME_BEACON_DETECTION_API, DEFAULT_BEACON_DETECTION_API_ID));
        nativeBeaconScanMode = sanitizeScanMode(json.optInt(PARAM_NATIVE_BEACON_DETECTION_SCAN_MODE, DEFAULT_NATIVE_BEACON_DETECTION_SCAN_MODE));
        nativeBeaconMatchMode = sanitizeMatchMode(json.optInt(PARAM_NATIVE_BEACON_DETECTION_MATCH_MODE, DEFAULT_NATIVE_BEACON_DETECTION_MATCH_MODE));
        autoBluetoothManagementMode = AutoBluetoothManagementMode.getById(json.optInt(PARAM_NAME_AUTO_BLUETOOTH_MANAGEMENT_MODE, DEFAULT_AUTO_BLUETOOTH_MANAGEMENT_MODE.getId()));
        // Empty strings are dropped and repeats kept once, in first-seen order, before the set is
        // wrapped read-only.
        beaconIds = Collections.unmodifiableSet(parseBeaconIds(json.optJSONArray(PARAM_NAME_BEACON_IDS))); //null beacons is like an empty list of beacons
        detectorParams = Collections.unmodifiableSet(parseDetectorParams(json));
    }

    /**
     * Assigns each default directly, without any JSON lookup; the delays are still converted to
     * milliseconds.
     */
    public BeaconConfig()
    {
        this.maxDifferenceTs = DEFAULT_MAX_VALID_DELAY_SECONDS * 1000;
        this.enterHomeValidDelay = DEFAULT_ENTER_HOME_VALID_DELAY * 1000;
        this.safeGeofenceRadiusForBeacon = DEFAULT_SAFE_ENTER_HOME_GEOFENCE_RADIUS_FOR_BEACON;
        this.maxValidDelayForDriveBy = DEFAULT_MAX_VALID_DELAY_FOR_DRIVE_BY * 1000;
        this.regionExitPeriodSeconds = DEFAULT_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS;
        this.beaconDetectionApiConfig = DEFAULT_BEACON_DETECTION_API;
        this.nativeBeaconScanMode = DEFAULT_NATIVE_BEACON_DETECTION_SCAN_MODE;
        this.nativeBeaconMatchMode = DEFAULT_NATIVE_BEACON_DETECTION_MATCH_MODE;
        this.autoBluetoothManagementMode = DEFAULT_AUTO_BLUETOOTH_MANAGEMENT_MODE;
        this.beaconIds = Collections.emptySet();
        this.detectorParams = Collections.emptySet();
    }

    /**
     * Counts as enabled only when at least one non-empty beacon id was parsed; no other setting
     * affects this.
     */
    public boolean isEnabled()
    {
        return !beaconIds.isEmpty();
    }

    public long getMaxDifferenceTs()
    {
        return maxDifferenceTs;
    }

    @NonNull
    public Collection<String> getBeaconIds()
    {
        return beaconIds;
    }

    public long getEnterHomeValidDelay()
    {
        return enterHomeValidDelay;
    }

    public int getSafeGeofenceRadiusForBeacon()
    {
        return safeGeofenceRadiusForBeacon;
    }

    public long getMaxValidDelayForDriveBy()
    {
        return maxValidDelayForDriveBy;
    }

    public int getRegionExitPeriodSeconds()
    {
        return regionExitPeriodSeconds;
    }

    public int getNativeBeaconMatchMode()
    {
        return nativeBeaconMatchMode;
    }

    @NonNull
    public Set<BeaconDetectorConfig> getDetectorParams()
    {
        return detectorParams;

    }

    /**
     * Defines if the given detection API is supported by this configuration.
     * Native detection is considered fully supported from Oreo on.
     */
    public boolean isBeaconDetectionApiSupported(@NonNull BeaconDetectionApi checkWith)
    {
        // An INTENT configuration supports only INTENT itself, at any SDK level.
        if (beaconDetectionApiConfig == BeaconDetectionApi.INTENT)
        {
            return checkWith == beaconDetectionApiConfig;
        }

        // Asking about the prefer-native mode itself is true only when that exact mode is
        // configured.
        if (checkWith == BeaconDetectionApi.PREFER_NATIVE_WHEN_SUPPORTED_USE_ALTBEACON_OTHERWISE)
        {
            return beaconDetectionApiConfig == checkWith;
        }

        boolean isNativeFullySupported = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // Oreo means SDK 26; ALL is reported only when it is configured and the device runs Oreo
        // or later.
        if (checkWith == BeaconDetectionApi.ALL)
        {
            return beaconDetectionApiConfig == checkWith && isNativeFullySupported;
        }
        else if (beaconDetectionApiConfig == BeaconDetectionApi.PREFER_NATIVE_WHEN_SUPPORTED_USE_ALTBEACON_OTHERWISE)
        {
            // With prefer-native configured, exactly one of ALT_BEACON and NATIVE is supported:
            // below O ALT_BEACON is true and NATIVE false, from O on the reverse; any other API is
            // false.
            if (BeaconDetectionApi.ALT_BEACON == checkWith)
            {
                return !isNativeFullySupported;
            }
            return (BeaconDetectionApi.NATIVE == checkWith && isNativeFullySupported);
        } else if (checkWith == BeaconDetectionApi.NATIVE)
        {
            // Asking for NATIVE: never with ALT_BEACON configured, otherwise only from O on and
            // only with ALL or NATIVE configured; e.g. ALL below O gives false.
            if (beaconDetectionApiConfig == BeaconDetectionApi.ALT_BEACON)
            {
                return false;
            }

            return isNativeFullySupported && (BeaconDetectionApi.ALL == beaconDetectionApiConfig || BeaconDetectionApi.NATIVE == beaconDetectionApiConfig);
        }
        else
        {
            // For any other requested API, an ALL configuration accepts everything but INTENT at
            // every SDK level, e.g. ALT_BEACON below O is true; otherwise the configured API must
            // match exactly.
            if ((beaconDetectionApiConfig == BeaconDetectionApi.ALL) && BeaconDetectionApi.INTENT != checkWith)
            {
                return true;
            }
            return beaconDetectionApiConfig == checkWith;
        }
    }

    public int getNativeBeaconScanMode()
    {
        return nativeBeaconScanMode;
    }

    @NonNull
    public AutoBluetoothManagementMode getAutoBluetoothManagementMode()
    {
        return autoBluetoothManagementMode;
    }

    /**
     * Compares every field, the two sets by content; enum fields are compared by reference, which
     * is correct for enum constants.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconConfig that = (BeaconConfig) o;

        if (maxDifferenceTs != that.maxDifferenceTs) return false;
        if (enterHomeValidDelay != that.enterHomeValidDelay) return false;
        if (safeGeofenceRadiusForBeacon != that.safeGeofenceRadiusForBeacon) return false;
        if (maxValidDelayForDriveBy != that.maxValidDelayForDriveBy) return false;
        if (regionExitPeriodSeconds != that.regionExitPeriodSeconds) return false;
        if (nativeBeaconScanMode != that.nativeBeaconScanMode) return false;
        if (nativeBeaconMatchMode != that.nativeBeaconMatchMode) return false;
        if (!beaconIds.equals(that.beaconIds)) return false;
        if (beaconDetectionApiConfig != that.beaconDetectionApiConfig) return false;
        if (autoBluetoothManagementMode != that.autoBluetoothManagementMode) return false;
        return detectorParams.equals(that.detectorParams);
    }

    /**
     * Uses the same fields as equals; each long is folded by XORing its high and low 32 bits, and
     * the bluetooth mode contributes its id, which agrees with equals because the three modes have
     * distinct ids.
     */
    @Override
    public int hashCode()
    {
        int result = beaconIds.hashCode();
        result = 31 * result + (int) (maxDifferenceTs ^ (maxDifferenceTs >>> 32));
        result = 31 * result + (int) (enterHomeValidDelay ^ (enterHomeValidDelay >>> 32));
        result = 31 * result + safeGeofenceRadiusForBeacon;
        result = 31 * result + (int) (maxValidDelayForDriveBy ^ (maxValidDelayForDriveBy >>> 32));
        result = 31 * result + regionExitPeriodSeconds;
        result = 31 * result + beaconDetectionApiConfig.hashCode();
        result = 31 * result + nativeBeaconScanMode;
        result = 31 * result + nativeBeaconMatchMode;
        result = 31 * result + autoBluetoothManagementMode.getId();
        result = 31 * result + detectorParams.hashCode();
        return result;
    }

    /**
     * Builds one BeaconDetectorConfig per object in the detectors array, skipping elements that
     * are not objects; a missing array gives an empty set. Entries do not inherit top-level
     * values: a missing interval becomes 10 and a missing API id becomes -1. Because the result is
     * a HashSet, two entries with identical fields end up as one.
     */
    @NonNull
    public final Set<BeaconDetectorConfig> parseDetectorParams(@NonNull JSONObject src)
    {
        JSONArray params = src.optJSONArray(PARAM_NAME_NATIVE_DETECTORS_CONFIG);
        Set<BeaconDetectorConfig> result = new HashSet<>();

        if (params != null)
        {
            for (int i = 0; i < params.length(); ++i)
            {
                JSONObject detectorConfig = params.optJSONObject(i);
                if (detectorConfig != null)
                {
                    BeaconDetectionApi beaconDetectionApi = BeaconDetectionApi.getById(detectorConfig.optInt(PARAM_NAME_BEACON_DETECTION_API, INVALID_DETECTION_API_ID));
                    // A missing name becomes an empty string, which keeps the non-null displayName
                    // that BeaconDetectorConfig relies on.
                    String displayName    = detectorConfig.optString (PARAM_NAME_DETECTOR_NAME);
                    int regionExitPeriodSeconds  = detectorConfig.optInt(PARAM_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS, DEFAULT_LOOK_FOR_BEACON_INTERVAL_IN_SECONDS);
                    int scanMode  = sanitizeScanMode(detectorConfig.optInt(PARAM_NATIVE_BEACON_DETECTION_SCAN_MODE, DEFAULT_NATIVE_BEACON_DETECTION_SCAN_MODE));

                    // Same rule as sanitizeMatchMode, written inline: e.g. 5 becomes
                    // MATCH_MODE_AGGRESSIVE.
                    int matchMode = detectorConfig.optInt(PARAM_NATIVE_BEACON_DETECTION_MATCH_MODE, DEFAULT_NATIVE_BEACON_DETECTION_MATCH_MODE);
                    if ((matchMode != MATCH_MODE_AGGRESSIVE)&&(matchMode != MATCH_MODE_STICKY))
                    {
                        matchMode = DEFAULT_NATIVE_BEACON_DETECTION_MATCH_MODE;
                    }

                    result.add(new BeaconDetectorConfig(beaconDetectionApi, displayName, regionExitPeriodSeconds, scanMode, matchMode));
                }
            }

        }
        return result;
    }

    /**
     * Keeps beacon ids in array order, dropping empty strings and repeats; a null array yields an
     * immutable empty set.
     */
    @NonNull
    public final Set<String> parseBeaconIds(@Nullable JSONArray beaconIds)
    {
        if (beaconIds == null)
        {
            return Collections.emptySet();
        }

        Set<String> result = new LinkedHashSet<>();
        for (int beaconIndex = 0; beaconIndex < beaconIds.length(); ++beaconIndex)
        {
            String beacon = beaconIds.optString(beaconIndex);
            if (!TextUtils.isEmpty(beacon))
            {
                result.add(beacon);
            }
        }

        return result;
    }
}
