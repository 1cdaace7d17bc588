package evlaria.connection;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.connection.interfaces.ConnectivityChecker;
import evlaria.util.Utils;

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
        return context != null && Utils.isNetworkConnected(context);
    }
}
