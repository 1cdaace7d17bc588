/*
 * Immutable settings for one beacon detector, built by BeaconConfig.parseDetectorParams and read
 * through the NativeBeaconDetectorParams getters plus getDetectionApi. equals and hashCode use all
 * five fields, which lets BeaconConfig hold detectors in a HashSet where identical entries merge,
 * and lets two configs compare their detector sets.
 */
package evlaria.models;

import androidx.annotation.NonNull;

import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.NativeBeaconDetectorParams;

public class BeaconDetectorConfig implements NativeBeaconDetectorParams
{


    @NonNull
    private final BeaconDetectionApi detectionApi;

    /**
     * Must not be null: equals and hashCode call methods on it directly.
     */
    @NonNull
    private final String displayName;

    private final int regionExitPeriodSeconds;

    private final int scanMode;
    private final int matchMode;


    /**
     * Values are stored as given with no range check; BeaconConfig sanitizes scan and match modes
     * before calling, and exitPeriod becomes regionExitPeriodSeconds.
     */
    public BeaconDetectorConfig(@NonNull BeaconDetectionApi detectorApi,
                                @NonNull String displayName,
                                int exitPeriod,
                                int scanMode,
                                int matchMode)
    {
        this.detectionApi = detectorApi;
        this.displayName = displayName;
        this.regionExitPeriodSeconds = exitPeriod;
        this.scanMode = scanMode;
        this.matchMode = matchMode;
    }

    @NonNull
    public BeaconDetectionApi getDetectionApi()
    {
        return detectionApi;
    }

    @Override
    @NonNull
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int getScanMode()
    {
        return scanMode;
    }

    @Override
    public int getMatchMode()
    {
        return matchMode;
    }

    @Override
    public int getRegionExitPeriodSeconds()
    {
        return regionExitPeriodSeconds;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconDetectorConfig that = (BeaconDetectorConfig) o;

        if (scanMode != that.scanMode) return false;
        if (matchMode != that.matchMode) return false;
        if (regionExitPeriodSeconds != that.regionExitPeriodSeconds) return false;
        // Enum constants compare by reference, so != is enough here.
        if (detectionApi != that.detectionApi) return false;
        return displayName.equals(that.displayName);
    }

    @Override
    public int hashCode()
    {
        int result = detectionApi.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + scanMode;
        result = 31 * result + matchMode;
        result = 31 * result + regionExitPeriodSeconds;
        return result;
    }
}
