package com.dortano.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {
    final SN_MainHandler handler;

    public NetworkReceiver(SN_MainHandler handler) {
        this.handler = handler;
    }

    public void onReceive(Context context, Intent intent) {
        // Network type 0 is mobile and type 1 is Wi-Fi.
        ConnectivityManager localConnectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo localNetworkInfo1 = null;
        // A failing mobile lookup is logged and leaves the info null.
        try {
            localNetworkInfo1 = localConnectivityManager.getNetworkInfo(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkInfo localNetworkInfo2 = localConnectivityManager.getNetworkInfo(1);
        // Returns early only when neither the mobile nor the Wi-Fi info is available.
        if (localNetworkInfo1 == null && localNetworkInfo2 == null)
            return;
        if ((localNetworkInfo1 != null && localNetworkInfo1.isConnected()) || (localNetworkInfo2.isConnected())) {
        }

    }
}
