/*
 * Holds the report-rate settings shared with SimpleLocationReporter, which writes them in
 * setUpdateParams and reads them on each fix in onLocation. Together with the battery, home and
 * configuration providers, they decide whether a fix is reported now or batched. All fields are
 * public, and the class has no logic of its own beyond the constructor.
 */
package evlaria.location.locationreport;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import evlaria.location.home.HomeStateProvider;
import evlaria.models.configuration.LocationReportConfiguration;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ConfigProvider;

public class LocationReportFrequencyChooser {

    @NonNull
    public final ConfigProvider configProvider;

    @NonNull
    public final BatteryStateProvider batteryStateProvider;

    @NonNull
    public final HomeStateProvider homeStateProvider;

    public boolean reportAllUpdates;

    /**
     * Ten seconds applies until setUpdateParams replaces it.
     */
    public long locationUpdateIntervalMillis = 10 * DateUtils.SECOND_IN_MILLIS;

    public long maxTimeBetweenReportsMillis = LocationReportConfiguration.DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS;

    public LocationReportFrequencyChooser(@NonNull ConfigProvider configProvider,
                                          @NonNull BatteryStateProvider batteryMonitor,
                                          @NonNull HomeStateProvider homeStateProvider) {
        this.configProvider = configProvider;
        this.batteryStateProvider = batteryMonitor;
        this.homeStateProvider = homeStateProvider;
    }
}
