/*
 * Forwards each of the three network events to a callback the host may set or clear at any time.
 * With no callback set, the events are dropped.
 */
package evlaria.connection;

import androidx.annotation.Nullable;

import evlaria.connection.http.callbacks.NetworkConnectionCallback;

/**
 * Hands the network state changes on to the host's callback, when it set one.
 */
public class SdkNetworkConnectionCallback implements NetworkConnectionCallback {
    @Nullable
    private volatile NetworkConnectionCallback callback;

    public void setNetworkConnectionCallback(@Nullable NetworkConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onNetworkConnectionOnline() {
        // The volatile field is read once into a local, so a concurrent clear between the null
        // check and the call cannot cause a NullPointerException.
        NetworkConnectionCallback c = callback;
        if (c != null) c.onNetworkConnectionOnline();
    }

    @Override
    public void onNetworkConnectionOffline() {
        NetworkConnectionCallback c = callback;
        if (c != null) c.onNetworkConnectionOffline();
    }

    @Override
    public void onNetworkBadConnection() {
        NetworkConnectionCallback c = callback;
        if (c != null) c.onNetworkBadConnection();
    }
}
