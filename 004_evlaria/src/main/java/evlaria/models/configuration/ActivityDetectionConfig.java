/*
 * Holds activity-recognition thresholds read once from an optional JSON object, with defaults
 * whenever the object or a key is absent. Every setting is final except the current detection
 * interval. That interval starts at the configured value. The two update methods switch it between
 * the 1,000 ms minimum and that starting value. It is the one piece of state that changes, and it
 * is shared by everything holding this instance.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How activity recognition (driving, walking, still) is tuned.
 */
public class ActivityDetectionConfig {
    public final int highConfidenceThreshold;
    public final int decisiveConfidenceThreshold;
    public final int drivingConfidenceThreshold;
    public final int walkingReportConfidenceThreshold;
    public final int sufficientConfidenceThreshold;
    public final boolean reportWhenUnstable;
    public final long minChangeInterval;
    public final long convergenceCap;
    public final long minTimeToBeStationary;
    public final int automationType;
    public final boolean considerTrafficInActivityChangeReports;
    /**
     * Kept so that updateActivityDetectionIntervalToInitialValue can restore the interval after
     * updateDetectionIntervalToMin changed it.
     */
    private final long initialDetectionIntervalMillis;

    public ActivityDetectionConfig() {
        this(null);
    }

    public ActivityDetectionConfig(@Nullable JSONObject json) {
        highConfidenceThreshold = json != null ? json.optInt("high_confidence_threshold", 75) : 75;
        decisiveConfidenceThreshold = json != null ? json.optInt("decisive_confidence_threshold", 90) : 90;
        drivingConfidenceThreshold = json != null ? json.optInt("driving_confidence_threshold", 80) : 80;
        walkingReportConfidenceThreshold = json != null ? json.optInt("walking_report_confidence_threshold", 80) : 80;
        sufficientConfidenceThreshold = json != null ? json.optInt("sufficient_confidence_threshold", 60) : 60;
        reportWhenUnstable = json != null ? json.optBoolean("report_when_unstable", false) : false;
        minChangeInterval = json != null ? json.optLong("min_change_interval", 60000L) : 60000L;
        convergenceCap = json != null ? json.optLong("convergence_cap", 0L) : 0L;
        minTimeToBeStationary = json != null ? json.optLong("min_time_to_be_stationary", 120000L) : 120000L;
        automationType = json != null ? json.optInt("automation_type", 0) : 0;
        considerTrafficInActivityChangeReports = json != null ? json.optBoolean("consider_traffic_in_activity_change_reports", false) : false;
        initialDetectionIntervalMillis = json != null ? json.optLong("detection_interval_millis", 10000L) : 10000L;
        // The current interval begins equal to the configured one; the default is 10,000 ms.
        detectionIntervalMillis = initialDetectionIntervalMillis;
    }

    /**
     * Not final, unlike the other settings, because the two update methods rewrite it after
     * construction.
     */
    private long detectionIntervalMillis;

    public long getDetectionIntervalMillis() {
        return detectionIntervalMillis;
    }

    /** Detection at the shortest interval (while charging). */
    public void updateDetectionIntervalToMin() {
        // Sets 1,000 ms whatever was configured, even if the configured value was shorter.
        detectionIntervalMillis = MIN_DETECTION_INTERVAL_MILLIS;
    }

    public void updateActivityDetectionIntervalToInitialValue() {
        detectionIntervalMillis = initialDetectionIntervalMillis;
    }

    /**
     * The floor that updateDetectionIntervalToMin applies: 1 second.
     */
    public static final long MIN_DETECTION_INTERVAL_MILLIS = 1000L;

}
