/*
 * Holds three location report limits read once from a JSON object: the longest time and the
 * smallest and largest distances between reports. A null object or missing key gives 5 minutes, 10
 * and 1000.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How often and how far apart locations are reported, from "location_reports".
 */
public class LocationReportConfiguration {
    private final long maxTimeBetweenReportsMillis;
    private final int minDistanceRequiredBetweenReports;
    private final long maxDistanceAllowedBetweenReports;

    public LocationReportConfiguration() {
        this(null);
    }

    public LocationReportConfiguration(@Nullable JSONObject json) {
        // Falls back to the class constant below, declared after the fields but already
        // initialized when the constructor runs because it is a static compile-time constant.
        maxTimeBetweenReportsMillis = json != null ? json.optLong("max_time_between_reports_millis", DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS) : DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS;
        minDistanceRequiredBetweenReports = json != null ? json.optInt("min_distance_between_reports", 10) : 10;
        maxDistanceAllowedBetweenReports = json != null ? json.optLong("max_distance_between_reports", 1000L) : 1000L;
    }

    public long getMaxTimeBetweenReportsMillis() {
        return maxTimeBetweenReportsMillis;
    }

    public int getMinDistanceRequiredBetweenReports() {
        return minDistanceRequiredBetweenReports;
    }

    public long getMaxDistanceAllowedBetweenReports() {
        return maxDistanceAllowedBetweenReports;
    }

    /**
     * 5 * 60 is int 300, then times 1000L becomes long 300000 ms, which is five minutes.
     */
    public static final long DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS = 5 * 60 * 1000L;

}
