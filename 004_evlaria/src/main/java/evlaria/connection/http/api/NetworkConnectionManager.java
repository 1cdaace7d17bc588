/*
 * Tracks device connectivity and reacts to changes. A LiveData observer, added and removed on the
 * main thread, feeds Boolean connectivity values into updateState, and init does the same with the
 * current value; null maps to UNKNOWN, true to ONLINE and false to OFFLINE. updateState ignores
 * repeats, records the change time and the new and previous states in key-value storage, then
 * notifies the callback. getState and updateState are synchronized on the instance, so a reader
 * never sees a half-applied change.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.Observer;

import evlaria.connection.NetworkConnectivityLiveData;
import evlaria.connection.enums.StateNetwork;
import evlaria.connection.http.callbacks.NetworkConnectionCallback;
import evlaria.connection.interfaces.NetworkStateUpdateable;
import evlaria.logging.BringgLog;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Executors;
import evlaria.util.Utils;

public class NetworkConnectionManager implements NetworkStateUpdateable {

    public static final String TAG = "NetworkConnectionManager";

    public static final String PREF_KEY_NETWORK_CHANGED_TS = "network changed ts";
    public static final String PREF_KEY_NETWORK_CHANGED_CURRENT_STATE = "current network state";
    public static final String PREF_KEY_NETWORK_CHANGED_PREVIOUS_STATE = "previous network state";

    /**
     * Because the state starts as UNKNOWN, a first init with no connectivity information changes
     * nothing and saves nothing.
     */
    public StateNetwork state = StateNetwork.NETWORK_STATE_UNKNOWN;

    public final NetworkConnectivityLiveData connectivityLiveData;
    public final NetworkConnectionCallback callback;
    public final KeyValueStorage keyValueStorage;
    @NonNull
    public final Executors executors;

    /**
     * Held in a field so the same instance is passed to observeForever and removeObserver; a new
     * lambda each time could not be removed.
     */
    @VisibleForTesting
    public Observer<Boolean> networkObserver = value -> handleConnectivityChanged(value);

    public NetworkConnectionManager(@NonNull NetworkConnectivityLiveData connectivityLiveData,
                                    @NonNull NetworkConnectionCallback callback,
                                    @NonNull KeyValueStorage keyValueStorage,
                                    @NonNull Executors executors) {
        this.connectivityLiveData = connectivityLiveData;
        this.callback = callback;
        this.keyValueStorage = keyValueStorage;
        this.executors = executors;
    }

    /**
     * Seeds the state from the current connectivity value without waiting for an observer
     * callback.
     */
    public void init() {
        Boolean hasActiveConnection = connectivityLiveData.hasActiveConnection();
        StateNetwork newState;
        if (hasActiveConnection == null) {
            newState = StateNetwork.NETWORK_STATE_UNKNOWN;
        } else if (hasActiveConnection) {
            newState = StateNetwork.NETWORK_STATE_ONLINE;
        } else {
            newState = StateNetwork.NETWORK_STATE_OFFLINE;
        }
        updateState(newState);
    }

    public void startTracking() {
        // registerNetworkObserver posts to the main thread. LiveData observers have
        // to be added there.
        registerNetworkObserver();
    }

    /**
     * Removal is posted to the main thread, where registerNetworkObserver also adds the observer.
     */
    public void stopTracking() {
        executors.mainThread().execute(this::unregisterNetworkObserver);
    }

    public synchronized StateNetwork getState() {
        return state;
    }

    public void handleConnectivityChanged(@Nullable Boolean hasActiveConnection) {
        StateNetwork newState;
        if (hasActiveConnection == null) {
            newState = StateNetwork.NETWORK_STATE_UNKNOWN;
        } else if (hasActiveConnection) {
            newState = StateNetwork.NETWORK_STATE_ONLINE;
        } else {
            newState = StateNetwork.NETWORK_STATE_OFFLINE;
        }
        updateState(newState);
    }

    @Override
    public synchronized void updateState(StateNetwork newState) {
        if (newState == state) {
            // state was not changed
            return;
        }

        BringgLog.info(TAG, String.valueOf(newState));

        // update state and networkStateChangeTime in storage
        long currentTS = System.currentTimeMillis();
        keyValueStorage.save(PREF_KEY_NETWORK_CHANGED_TS, currentTS);
        keyValueStorage.save(PREF_KEY_NETWORK_CHANGED_CURRENT_STATE, Utils.getNetworkStateStr(newState));
        // This must run before state is reassigned below, because it records the old value as the
        // previous state.
        keyValueStorage.save(PREF_KEY_NETWORK_CHANGED_PREVIOUS_STATE, Utils.getNetworkStateStr(state));

        // update network state
        state = newState;
        // UNKNOWN triggers no callback, though its change is still saved to storage.
        switch (newState) {
            case NETWORK_STATE_ONLINE:
                callback.onNetworkConnectionOnline();
                break;
            case NETWORK_STATE_OFFLINE:
                callback.onNetworkConnectionOffline();
                break;
            case NETWORK_STATE_BAD_CONNECTION:
                callback.onNetworkBadConnection();
                break;
        }
    }

    public final void registerNetworkObserver() {
        // observeForever takes no lifecycle owner and must run on the main thread. The observer
        // stays registered until unregisterNetworkObserver removes it.
        executors.mainThread().execute(() -> connectivityLiveData.observeForever(networkObserver));
    }

    public final void unregisterNetworkObserver() {
        connectivityLiveData.removeObserver(networkObserver);
    }
}
