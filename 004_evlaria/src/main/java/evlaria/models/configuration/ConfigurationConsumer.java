package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told when a new configuration arrived, or could not be had.
 */
public interface ConfigurationConsumer {
    void onNewConfigurationSuccess(@NonNull Configuration configuration);

    void onNewConfigurationFailed(int reason, @NonNull Configuration currentConfiguration);
}
