/*
 * Holds the thresholds for location reporting. The JSON constructor reads each one with its own
 * fallback for an absent key, and the no-argument constructor sets those same fallback values.
 */
package evlaria.models.configuration;

import org.json.JSONObject;

public class LocationShareUserStatusConfig {

    public long reportsMaxIdleTime; //millisecond
    public int distanceThreshold;
    public int speedThreshold;
    public int minDistanceForReport;
    public int maxDistanceForReport;
    public int minTimeBetweenReports;
    public int maxLocationHistorySize;

    /**
     * jsonObject must be non-null. A key that is absent, or whose value cannot be converted to a
     * number, falls back to the default shown.
     */
    public LocationShareUserStatusConfig(JSONObject jsonObject) {
        reportsMaxIdleTime = jsonObject.optLong("update_location_max_idle_time", 240000);
        minTimeBetweenReports = jsonObject.optInt("min_time_between_updates", 10000);
        distanceThreshold = jsonObject.optInt("distance_threshold", 15000);
        speedThreshold = jsonObject.optInt("speed_threshold", 4);
        minDistanceForReport = jsonObject.optInt("min_distance_to_report", 10);
        maxDistanceForReport = jsonObject.optInt("max_distance_to_not_report", 100);
        // History time in seconds is turned into milliseconds and divided by 20000. The default of
        // 300 gives 300000 / 20000 = 15.
        maxLocationHistorySize = (int) ((jsonObject.optInt("max_history_time", 300) * 1000) / 20000L);
    }

    public LocationShareUserStatusConfig() {
        reportsMaxIdleTime = 240000;
        distanceThreshold = 15000;
        speedThreshold = 4;
        minDistanceForReport = 10;
        maxDistanceForReport = 100;
        minTimeBetweenReports = 10000;
        maxLocationHistorySize = (int) ((300 * 1000) / 20000L);
    }
}
