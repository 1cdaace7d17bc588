/*
 * Builds a NetworkState from the active network that the connectivity service reports at the
 * moment of the call.
 */
package evlaria.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * The device's network state now.
 */
public class NetworkStateProvider {
    @NonNull
    private final Context context;

    public NetworkStateProvider(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public NetworkState getCurrentNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no service or no active network the result is (false, "none"). A null type name
        // gives "unknown". Otherwise the name is lower-cased, so "WIFI" becomes "wifi".
        if (info == null) return new NetworkState(false, "none");
        return new NetworkState(info.isConnected(), info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase());
    }
}
