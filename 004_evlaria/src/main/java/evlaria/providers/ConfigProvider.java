/*
 * Supplies the current Configuration, which is declared never to be null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.models.configuration.Configuration;

public interface ConfigProvider {

    @NonNull
    Configuration getConfiguration();

}
