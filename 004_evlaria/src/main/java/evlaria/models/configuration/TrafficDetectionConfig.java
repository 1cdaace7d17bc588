/*
 * Holds the thresholds for traffic detection: how long a state must last before it counts as not
 * driving, jam, crawl or non-traffic, how many acceleration or stop events signal bursts or a jam,
 * and the time windows those events are counted in. JSON supplies times in seconds and the
 * constructor multiplies them by MILLIS_RATIO, while the defaults are already stored in
 * milliseconds. A null object or the no-argument constructor takes the defaults.
 */
package evlaria.models.configuration;

import org.json.JSONObject;

/**
 * Contains information for traffic detection parameters.
 */
public class TrafficDetectionConfig {
    // All of time parameters are expected in seconds and then converted to milliseconds.
    public static final int DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NOT_DRIVING_MILLIS = 2 * 60 * 1000 + 30 * 1000; // 2 mins : 30 secs.

    public static final int DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_JAM_MILLIS = 2 * 60 * 1000 + 30 * 1000; // 2 mins : 30 secs.
    public static final int DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_CRAWL_MILLIS = 2 * 60 * 1000; // 2 mins.
    public static final int DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NON_TRAFFIC_MILLIS = 60 * 1000; // 1 mins.
    public static final int DEFAULT_MOTION_EVENTS_COUNT_TO_DETERMINE_BURSTS = 12;
    public static final int DEFAULT_STOPS_COUNT_TO_DETERMINE_JAM = 6;
    public static final int DEFAULT_TIME_FRAME_MOTION_EVENTS_MILLIS = 1 * 60 * 1000; // 1 mins.
    public static final int DEFAULT_TIME_FRAME_STOP_EVENTS_MILLIS = 2 * 60 * 1000; // 2 mins.
    public static final int MILLIS_RATIO = 1000;

    public int timeSufficientToDetermineNotDriving;
    public int timeSufficientToDetermineTrafficMillis; // both (heavy and not) traffic
    public int timeSufficientToDetermineJamMillis; // both (heavy and not) traffic
    public int timeSufficientToDetermineCrawlMillis; // both (heavy and not) traffic
    public int timeSufficientToDetermineNonTrafficMillis; // non-traffic
    public long timeFrameToDetermineJamFromStops;
    public long timeFrameToDetermineBurstsFromAccelerations;
    public int accelerationEventsNeededToDetermineBurstsTraffic;
    public int stopsNeededToDetermineJamTraffic;

    public TrafficDetectionConfig() {
        resetToDefaults();
    }

    /**
     * When jsonObject is non-null, a missing key falls back to the matching default, so a partial
     * object keeps the defaults for the fields it leaves out.
     */
    public TrafficDetectionConfig(final JSONObject jsonObject) {
        if (jsonObject == null) {
            resetToDefaults();
        } else {
            // Each default is divided down to seconds so it passes through the same multiply:
            // 150000 ms becomes 150 and then 150000 again, and a JSON value of 90 becomes 90000.
            // This key has no seconds suffix but is still read as seconds. The int fields overflow
            // when a JSON value is above 2147483 seconds.
            timeSufficientToDetermineNotDriving = jsonObject.optInt("time_sufficient_to_determine_not_driving",
                    DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NOT_DRIVING_MILLIS / MILLIS_RATIO)
                    * MILLIS_RATIO;

            // The fallback is the smaller of the crawl and not-driving defaults: min(120000,
            // 150000) is 120000, or 120 seconds, which is no larger than either the jam or the
            // crawl threshold.
            timeSufficientToDetermineTrafficMillis = jsonObject.optInt(
                    "time_sufficient_to_determine_traffic_seconds",
                    Math.min(DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_CRAWL_MILLIS,
                            DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NOT_DRIVING_MILLIS) / MILLIS_RATIO) * MILLIS_RATIO;
            timeSufficientToDetermineNonTrafficMillis = jsonObject.optInt(
                    "time_sufficient_to_determine_non_traffic_seconds",
                    DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NON_TRAFFIC_MILLIS / MILLIS_RATIO) * MILLIS_RATIO;

            accelerationEventsNeededToDetermineBurstsTraffic = jsonObject.optInt(
                    "acceleration_events_needed_to_determine_bursts_traffic",
                    DEFAULT_MOTION_EVENTS_COUNT_TO_DETERMINE_BURSTS);
            stopsNeededToDetermineJamTraffic = jsonObject.optInt(
                    "stops_needed_to_determine_jam_traffic", DEFAULT_STOPS_COUNT_TO_DETERMINE_JAM);
            // optLong keeps the multiply in long arithmetic, so these two windows hold inputs the
            // int fields would overflow on.
            timeFrameToDetermineJamFromStops = jsonObject.optLong(
                    "time_frame_to_determine_jam_from_stops",
                    DEFAULT_TIME_FRAME_STOP_EVENTS_MILLIS / MILLIS_RATIO) * MILLIS_RATIO;
            timeFrameToDetermineBurstsFromAccelerations = jsonObject.optLong(
                    "time_frame_to_determine_bursts_from_accelerations",
                    DEFAULT_TIME_FRAME_MOTION_EVENTS_MILLIS / MILLIS_RATIO) * MILLIS_RATIO;

            timeSufficientToDetermineJamMillis = jsonObject.optInt(
                    "time_sufficient_to_determine_jam_seconds",
                    DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_JAM_MILLIS / MILLIS_RATIO) * MILLIS_RATIO;
            timeSufficientToDetermineCrawlMillis =
                    jsonObject.optInt("time_sufficient_to_determine_crawl_seconds",
                            DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_CRAWL_MILLIS / MILLIS_RATIO)
                            * MILLIS_RATIO;
        }
    }

    public final void resetToDefaults() {
        // Assigns the millisecond constants directly, with no seconds conversion, since they are
        // already in milliseconds.
        timeSufficientToDetermineNotDriving = DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NOT_DRIVING_MILLIS;

        timeSufficientToDetermineTrafficMillis = Math.min(DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_CRAWL_MILLIS,
                DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NOT_DRIVING_MILLIS); // should be less than both (heavy and not) traffic
        timeSufficientToDetermineNonTrafficMillis = DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_NON_TRAFFIC_MILLIS;

        accelerationEventsNeededToDetermineBurstsTraffic = DEFAULT_MOTION_EVENTS_COUNT_TO_DETERMINE_BURSTS;
        stopsNeededToDetermineJamTraffic = DEFAULT_STOPS_COUNT_TO_DETERMINE_JAM;
        timeFrameToDetermineJamFromStops = DEFAULT_TIME_FRAME_STOP_EVENTS_MILLIS;
        timeFrameToDetermineBurstsFromAccelerations = DEFAULT_TIME_FRAME_MOTION_EVENTS_MILLIS;

        timeSufficientToDetermineJamMillis = DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_JAM_MILLIS;
        timeSufficientToDetermineCrawlMillis = DEFAULT_TIME_SUFFICIENT_TO_DETERMINE_CRAWL_MILLIS;
    }
}
