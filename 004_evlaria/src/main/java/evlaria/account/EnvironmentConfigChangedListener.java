/*
 * Single-method listener that is handed the new, non-null EnvironmentConfig.
 */
package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.connection.http.models.EnvironmentConfig;

public interface EnvironmentConfigChangedListener {
    void onEnvironmentConfigChanged(@NonNull EnvironmentConfig environmentConfig);
}
