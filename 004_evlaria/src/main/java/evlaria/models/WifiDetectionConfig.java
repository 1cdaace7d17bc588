package evlaria.models;

import androidx.annotation.Nullable;

/**
 * Read-only settings for Wi-Fi based place detection: on/off switches, time limits as longs (one
 * stated in milliseconds), percentage thresholds as floats, a minimum network count and an
 * optional network-name pattern.
 */
public interface WifiDetectionConfig {

    boolean useWifiDetection();

    boolean useWifiToDetectGotHome();

    long getTimeBetweenGotHomeDetectionInterval();

    long getMaxTimeDiffToConsiderAsPlaceNetworkForLearning();

    long getMaxTimeMillisSinceLastSeenToConsiderValid();

    long getTimeBetweenPlaceLearningInterval();

    long getLearnPlaceExpirationTime();

    long getMaxTimeFromLastWifiConnection();

    float getMaxWifiNetworkLevelDiffInPercent();

    float getTimesSeenMinValueRatioInPercent();

    int getMinInRangeNetworksForInRangeDetection();

    @Nullable
    String getNetworkNameRegex();

}
