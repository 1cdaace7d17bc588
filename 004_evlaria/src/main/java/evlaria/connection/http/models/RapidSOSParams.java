package evlaria.connection.http.models;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * Where the driver was when the emergency call was made, as the emergency service gets it.
 */
public class RapidSOSParams {
    private final double lat;
    private final double lng;
    private final float accuracy;
    private final long time;

    public RapidSOSParams(double lat, double lng, float accuracy, long time) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.time = time;
    }

    @NonNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("lat", lat);
        json.addProperty("lng", lng);
        json.addProperty("accuracy", accuracy);
        json.addProperty("time", time);
        return json;
    }
}
