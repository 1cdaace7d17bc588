package evlaria.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import evlaria.connection.interfaces.ConnectivityChecker;

/**
 * Asks the device whether its active network is connected.
 */
public class BringgConnectivityChecker implements ConnectivityChecker {
    private Context context;

    /** The checker reads the connectivity service of the context it is bound to. */
    public void bind(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean hasActiveConnection() {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
