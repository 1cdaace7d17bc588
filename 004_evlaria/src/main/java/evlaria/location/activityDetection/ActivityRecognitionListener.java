/*
 * Supplies the collaborators that ActivityRecognitionIntentService reads for each result: the
 * change listener, key-value storage, detection utils and configuration provider.
 */
package evlaria.location.activityDetection;

import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;

public interface ActivityRecognitionListener {
    ActivityChangedListener getActivityChangedListener();
    KeyValueStorage getKeyValueStorage();

    ActivityDetectionUtils getActivityDetectionUtils();

    ConfigProvider getConfigurationProvider();
}
