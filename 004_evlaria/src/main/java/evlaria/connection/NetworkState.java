/*
 * An immutable snapshot of the network: whether it is connected, and its type name. toJson gives
 * both fields as a Gson object, for example {"connected":true,"type":"wifi"}.
 */
package evlaria.connection;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * The device's network at one moment: whether connected, and by what.
 */
public class NetworkState {
    public final boolean connected;
    @NonNull
    public final String type;

    public NetworkState(boolean connected, @NonNull String type) {
        this.connected = connected;
        this.type = type;
    }

    @NonNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("connected", connected);
        json.addProperty("type", type);
        return json;
    }
}
