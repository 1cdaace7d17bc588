/*
 * Turns each configuration change into two LiveData streams: every update is posted as an old/new
 * pair, and team ids are posted only when they differ. Because postValue is used, values posted
 * before the main thread runs collapse into the last one.
 */
package evlaria.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import evlaria.models.configuration.Configuration;

import java.util.Collection;
import java.util.HashSet;

/**
 * Posts each configuration change, and the driver's team ids when they change.
 */
public class ConfigChangeNotifier implements IConfigChangeNotifier {
    private final MutableLiveData<Collection<Long>> teamIds = new MutableLiveData<>();
    private final MutableLiveData<ConfigUpdate> updates = new MutableLiveData<>();

    public void onConfigUpdate(@Nullable Configuration oldConfiguration, @NonNull Configuration newConfiguration) {
        updates.postValue(new ConfigUpdate(oldConfiguration, newConfiguration));
        Collection<Long> newTeamIds = newConfiguration.getTeamIds();
        // Team ids are compared as sets, so order and duplicates do not count: [3, 1] against [1,
        // 3] posts nothing. A first configuration, with no old one, always posts.
        if (oldConfiguration == null || !new HashSet<>(oldConfiguration.getTeamIds()).equals(new HashSet<>(newTeamIds))) {
            teamIds.postValue(newTeamIds);
        }
    }

    @NonNull
    @Override
    public LiveData<Collection<Long>> teamIdsUpdateLiveData() {
        return teamIds;
    }

    @NonNull
    @Override
    public LiveData<ConfigUpdate> configurationUpdateLiveData() {
        return updates;
    }
}
