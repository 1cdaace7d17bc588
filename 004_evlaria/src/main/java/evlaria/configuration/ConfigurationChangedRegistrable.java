/*
 * Contract for adding and removing the consumers that are to be told about configuration changes.
 */
package evlaria.configuration;

import androidx.annotation.NonNull;

import evlaria.models.configuration.ConfigurationConsumer;

public interface ConfigurationChangedRegistrable {
    void register(@NonNull ConfigurationConsumer configurationConsumer);
    void unregister(@NonNull ConfigurationConsumer configurationConsumer);
}
