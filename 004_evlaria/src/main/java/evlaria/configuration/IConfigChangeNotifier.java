/*
 * A read-only view of the two streams ConfigChangeNotifier fills: team ids when they change, and
 * every configuration update.
 */
package evlaria.configuration;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.Collection;

/**
 * Configuration changes as live data.
 */
public interface IConfigChangeNotifier {
    @NonNull
    LiveData<Collection<Long>> teamIdsUpdateLiveData();

    @NonNull
    LiveData<ConfigUpdate> configurationUpdateLiveData();
}
