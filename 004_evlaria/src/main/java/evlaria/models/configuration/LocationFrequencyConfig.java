/*
 * Combines three location sources into the numbers location code asks for: a configuration-wide
 * update setting, a report setting and a list of per-run settings. Only the update interval is
 * looked up per run, by scanning the run list for the given id and falling back to the
 * configuration-wide update setting. Distance and speed thresholds always come from the
 * configuration-wide update setting, and the three report limits from the report setting. The
 * constructor keeps only the update, report and run arguments.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.configuration.run.RunConfiguration;

import java.util.List;

/**
 * How often locations are requested and reported: the GPS and report settings of the
 * configuration, with the run's own GPS settings over them.
 */
public class LocationFrequencyConfig {
    /** The shortest interval between two location updates, in millis. */
    public static final long LOCATION_REQUEST_FASTEST_INTERVAL = 5000L;

    @NonNull
    private final LocationUpdateConfiguration locationUpdateConfiguration;
    @NonNull
    private final LocationReportConfiguration locationReportConfiguration;
    @NonNull
    private final List<RunConfiguration> runConfigurations;

    public LocationFrequencyConfig(@NonNull Configuration configuration,
                                   @NonNull LocationUpdateConfiguration locationUpdateConfiguration,
                                   @NonNull LocationReportConfiguration locationReportConfiguration,
                                   @Nullable TaskConfig taskConfig,
                                   @Nullable FeatureFlags featureFlags,
                                   @NonNull List<RunConfiguration> runConfigurations) {
        this.locationUpdateConfiguration = locationUpdateConfiguration;
        this.locationReportConfiguration = locationReportConfiguration;
        this.runConfigurations = runConfigurations;
    }

    /** The GPS settings of the run, or the configuration's when the run has none. */
    @NonNull
    public LocationUpdateConfiguration getLocationUpdateConfiguration(long runId) {
        // Linear scan where the first run with a matching id wins, so a later duplicate id is
        // never consulted. Example: with runs 3 and 7, runId 7 returns run 7's GPS setting, while
        // runId 9 falls through to the shared one.
        for (RunConfiguration run : runConfigurations) {
            if (run.getId() == runId) return run.getGpsConfiguration();
        }
        return locationUpdateConfiguration;
    }

    public long getLocationUpdateIntervalMillis(long runId) {
        return getLocationUpdateConfiguration(runId).getLocationUpdateIntervalMillis();
    }

    /**
     * Not looked up per run, so a run's own GPS settings never change this threshold.
     */
    public int getDistanceThresholdInMeters() {
        return locationUpdateConfiguration.getDistanceThresholdInMeters();
    }

    public float getSpeedThreshold() {
        return locationUpdateConfiguration.getSpeedThreshold();
    }

    public int getMinDistanceRequiredBetweenReports() {
        return locationReportConfiguration.getMinDistanceRequiredBetweenReports();
    }

    public long getMaxDistanceAllowedBetweenReports() {
        return locationReportConfiguration.getMaxDistanceAllowedBetweenReports();
    }

    public long getMaxTimeBetweenReportsMillis() {
        return locationReportConfiguration.getMaxTimeBetweenReportsMillis();
    }
}
