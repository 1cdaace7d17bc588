/*
 * Holds a Gson instance and the generic type Collection<WifiNetworkScanHistory>, which Gson needs
 * to rebuild that collection's element type lost to erasure.
 */
package app.wifi.history;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import evlaria.models.WifiNetworkScanHistory;

import java.lang.reflect.Type;
import java.util.Collection;

public class WifiScanHistoryJson {

    public final Gson gson = new Gson();
    public final Type historyType = new TypeToken<Collection<WifiNetworkScanHistory>>() {}.getType();
}
