/*
 * Receives connectivity broadcasts and looks up the mobile and Wi-Fi NetworkInfo from the
 * ConnectivityManager to check whether either network is connected. Any exception from the mobile
 * lookup is printed and leaves mobileInfo null.
 */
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
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = null;
        try {
            mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns early only when neither the mobile nor the Wi-Fi info is available.
        if (mobileInfo == null && wifiInfo == null)
            return;
        // Only mobileInfo is null-checked here, so a non-null mobileInfo that is not connected
        // leads to wifiInfo.isConnected() being evaluated.
        if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo.isConnected())) {
        }

    }
}
