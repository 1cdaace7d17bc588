/*
 * Fans configuration outcomes out to registered consumers. It is itself a consumer, and each
 * success or failure it receives is posted to the main thread and forwarded to every registered
 * consumer, but only while the user is logged in.
 */
package evlaria.configuration;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import evlaria.SDKExecutors;
import evlaria.account.LoginStateProvider;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.ConfigurationConsumer;

public class ConfigurationChangeRegistry implements ConfigurationConsumer,
        ConfigurationChangedRegistrable {

    /**
     * Has set semantics, so registering the same consumer twice keeps a single entry and it is
     * notified once.
     */
    public ArraySet<ConfigurationConsumer> consumers = new ArraySet<>();
    @NonNull
    public final LoginStateProvider loginStateProvider;
    @NonNull
    public final SDKExecutors executors;

    public ConfigurationChangeRegistry(@NonNull LoginStateProvider loginStateProvider,
                                       @NonNull SDKExecutors executors) {
        this.loginStateProvider = loginStateProvider;
        this.executors = executors;
    }

    @Override
    public void register(@NonNull ConfigurationConsumer configurationConsumer) {
        consumers.add(configurationConsumer);
    }

    @Override
    public void unregister(@NonNull ConfigurationConsumer configurationConsumer) {
        consumers.remove(configurationConsumer);
    }

    @Override
    public void onNewConfigurationSuccess(@NonNull Configuration configuration) {
        executors.mainThread().execute(() -> {
            // Login state is read when the task runs on the main thread, not when the update
            // arrived, so a logout in between drops the update.
            if (loginStateProvider.isLoggedIn()) {
                for (ConfigurationConsumer consumer : consumers) {
                    consumer.onNewConfigurationSuccess(configuration);
                }
            }
        });
    }

    @Override
    public void onNewConfigurationFailed(int error, Configuration configuration) {
        executors.mainThread().execute(() -> {
            // Same gating as the success path; the error code and configuration are passed on
            // unchanged.
            if (loginStateProvider.isLoggedIn()) {
                for (ConfigurationConsumer consumer : consumers) {
                    consumer.onNewConfigurationFailed(error, configuration);
                }
            }
        });
    }
}
