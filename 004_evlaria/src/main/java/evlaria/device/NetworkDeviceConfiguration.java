/*
 * Tracks the active network's connection type, keeps a timestamped list of type changes and
 * decides when that history is reported. startTracking registers connectivityReceiver, registers
 * with the timer for onTick calls and records the current type. Every detected change goes through
 * updateNetwork, which appends to networkList and schedules a check. toJson hands over the list,
 * starts a fresh one and marks the current code as reported. onTick also polls needReport, so
 * time-based reports happen without a new change.
 */
package evlaria.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;
import evlaria.util.TimeUtil;

public class NetworkDeviceConfiguration extends DeviceConfiguration implements LooperThread.LooperThreadTickCallback{
    private static final String LOG_TAG = "NetworkDeviceConfiguration";
    public static final String NETWORK_TYPE = "NETWORK_TYPE";

    public final Context context;
    public final TimerRegistrable timer;
    /**
     * Empty until the first reading; getNetworkType never returns an empty string, so the reading
     * in startTracking always counts as a change.
     */
    public String networkType = "";
    public int networkCode = -1;
    /**
     * Holds the code last written into a report by toJson. It starts at the int default 0, which
     * is the same value as "unreachable".
     */
    public int reportedNetworkCode;
    public JsonArray networkList = new JsonArray();
    public boolean connected;

    public NetworkDeviceConfiguration(Context context, DeviceConfigurationReporterApi deviceConfigurationReporter, TimerRegistrable timerChangedRegistrable) {
        super(deviceConfigurationReporter);
        this.context = context;
        timer = timerChangedRegistrable;
    }

    public void updateNetwork(@NonNull String network){
        if(!network.equals(networkType)){
            networkType = network;
            // Maps "unreachable" to 0, "WIFI" to 1, and everything else to 2, including mobile
            // subtypes, "?" and "Error:" strings.
            networkCode = network.equals("unreachable") ? 0 : (network.equals("WIFI") ? 1 : 2);
            BringgLog.info(LOG_TAG, "network:" + network);
            JsonObject kv = new JsonObject();
            kv.addProperty(NETWORK_TYPE, networkType);
            kv.addProperty("TIME", TimeUtil.getFormattedDateStringFromTsMillis(System.currentTimeMillis()));
            networkList.add(kv);
            scheduleReport();
        }
    }

    public String getNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info == null || !info.isConnected()) {
                connected = false;
                return "unreachable";
            }
            connected = true;

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "1xRTT";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "CDMA";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "EDGE";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "EVDO_0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "EVDO_A";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "GPRS";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "HSDPA";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "HSUPA";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "UMTS";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "EHRPD";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "EVDO_B";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "HSPAP";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "IDEN";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "LTE";
                    case 19:
                        return "LTE_CA";
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "TD_SCDMA";
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return "IWLAN";
                    // Unknown
                    default:
                        return "?";
                }
            }
            else {
                return "?";
            }
        } catch (Exception ex) {
            BringgLog.error(LOG_TAG, "getNetworkClass()" + ex.getMessage());
            // Any exception becomes an "Error:" type string, which updateNetwork treats as a new
            // type with code 2.
            return "Error:" + ex.getMessage();
        }
    }

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null ||
                    intent.getExtras() == null) {
                return;
            }
            updateNetwork(getNetworkType(context));
        }
    };

    @Override
    public void startTracking(@NonNull Handler handler) {
        super.startTracking(handler);
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        timer.register(this);
        // Example: a device on Wi-Fi at start gets networkCode 1, which differs from
        // reportedNetworkCode 0, so the scheduled check reports at once. A device with no
        // connection gets code 0 and, being disconnected, nothing is reported.
        updateNetwork(getNetworkType(context));
    }

    @Override
    public void stopTracking() {
        context.unregisterReceiver(connectivityReceiver);
        timer.unregister(this);
        super.stopTracking();
    }

    @Override
    public JsonObject toJson() {
        JsonObject kv = new JsonObject();
        kv.add("NETWORK_LIST", networkList);
        // This assignment is the only place in the class where reportedNetworkCode changes, so
        // needReport's first check keeps returning true until toJson runs.
        kv.addProperty("network", reportedNetworkCode = networkCode);
        // The collected entries leave with this object and later changes start a new list, so each
        // entry appears in only one toJson result.
        networkList = new JsonArray();
        return kv;
    }

    @Override
    public String toString() {
        // Shows the last reported code and the entries not yet handed over, because it reads the
        // fields without resetting them.
        return "{" +
                "network:" + reportedNetworkCode +
                ",{" + "NETWORK_LIST" + ":"+networkList.toString()+"}" +
                "}";
    }

    @Override
    public boolean needReport() {
        // A code change is reported even while disconnected. For example, a switch from reported 1
        // to current 0 ("unreachable") returns true.
        if (reportedNetworkCode != networkCode) {
            return true;
        }

        if (!connected) {
            return false;
        }

        // More than 10 pending entries force a report without waiting for the time limit.
        if (this.networkList.size() > 10) {
            return true;
        }

        if (this.networkList.size() == 0) {
            return false;
        }

        // Otherwise, pending entries wait until five minutes (300,000 ms) after the last report.
        // lastReport starts at 0, so before any report this check passes at once.
        if (System.currentTimeMillis() - lastReport > 5 * 60 * 1000) {
            return true;
        }

        return false;
    }

    @Override
    public void onTick(long currentTickInMs, long lastTickInMs, int ticksCount) {
        // Sends directly from the tick rather than through scheduleReport, and only while
        // tracking.
        if (isActive() && this.needReport()) {
            this.report();
        }
    }
}
