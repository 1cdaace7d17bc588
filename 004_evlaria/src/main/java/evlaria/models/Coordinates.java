package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a polygon, in degrees.
 */
public class Coordinates {
    public final double lat;
    public final double lng;

    public Coordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * The points of a JSON array; each point is an object with "lat" and "lng" or a [lat, lng]
     * pair. Entries of neither form are skipped; a null array gives null.
     */
    @Nullable
    public static List<Coordinates> parseToCoordinateList(@Nullable JSONArray array) {
        if (array == null) return null;
        List<Coordinates> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject point = array.optJSONObject(i);
            JSONArray pair = array.optJSONArray(i);
            if (point != null && point.has("lat") && point.has("lng")) {
                list.add(new Coordinates(point.optDouble("lat"), point.optDouble("lng")));
            } else if (pair != null && pair.length() >= 2) {
                list.add(new Coordinates(pair.optDouble(0), pair.optDouble(1)));
            }
        }
        return list;
    }

    @NonNull
    @Override
    public String toString() {
        return "(" + lat + ", " + lng + ")";
    }
}
