package evlaria.location.activityDetection;

import androidx.annotation.NonNull;

import evlaria.models.configuration.ActivityDetectionConfig;

/**
 * Gives the activity detection settings in force.
 */
public interface ActivityDetectionConfigProvider {
    @NonNull
    ActivityDetectionConfig getActivityDetectionConfig();
}
