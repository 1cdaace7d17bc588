/*
 * A LiveData of whether the device is online. While it has observers, a broadcast receiver for
 * connectivity changes asks the checker again and posts the answer. onActive registers the
 * receiver and sets the current value; onInactive unregisters it and leaves the last value in
 * place.
 */
package evlaria.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import evlaria.connection.interfaces.ConnectivityChecker;

/**
 * Whether the device has a network, updated on each connectivity change while observed.
 */
public class NetworkConnectivityLiveData extends LiveData<Boolean> {
    @NonNull
    private final Context context;
    @NonNull
    private final ConnectivityChecker checker;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            postValue(checker.hasActiveConnection());
        }
    };

    public NetworkConnectivityLiveData(@NonNull Context context, @NonNull ConnectivityChecker checker) {
        this.context = context.getApplicationContext();
        this.checker = checker;
        // The connectivity checker type that reads a bound context gets this context bound here;
        // any other checker is used as given.
        if (checker instanceof BringgConnectivityChecker) ((BringgConnectivityChecker) checker).bind(context);
    }

    /** Whether there is a network now; null before the first check. */
    @Nullable
    public Boolean hasActiveConnection() {
        Boolean value = getValue();
        // Before any observer has made the data active, the checker is asked directly. After the
        // observers leave, the last value is returned without asking again.
        return value != null ? value : checker.hasActiveConnection();
    }

    @Override
    protected void onActive() {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Setting the value on activation means new observers see the current state without
        // waiting for a broadcast.
        setValue(checker.hasActiveConnection());
    }

    @Override
    protected void onInactive() {
        context.unregisterReceiver(receiver);
    }
}
