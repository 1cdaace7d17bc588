/*
 * Reads one origin–destination result from a rows/elements JSON response, using only the first
 * element of the first row. It takes that element's status string and the numeric "value" of its
 * duration and distance objects. The raw JSON text is kept as well. If any level of the structure
 * is missing, parsing stops with a log message and the remaining fields stay null; isDataValid
 * then reports whether a usable result was read.
 */
package evlaria.connection.http.models;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistanceMatrix {

    private final String TAG = DistanceMatrix.class.getName();

    private Long distance;
    private Long duration;
    private String status;
    private String json;

    public DistanceMatrix(JSONObject json) {
        if (json == null) {
            return;
        }
        // Stored before any validation, so getJson returns the text even when the structure below
        // turns out to be invalid; only a null argument leaves it null.
        this.json = json.toString();
        JSONArray arrayRows = json.optJSONArray("rows");
        if (arrayRows == null || arrayRows.length() == 0) {
            Log.e(TAG, "invalid rows");
            return;
        }

        JSONObject objectOfFirstRow = arrayRows.optJSONObject(0);
        if (objectOfFirstRow == null) {
            Log.e(TAG, "invalid first row");
            return;
        }

        JSONArray arrayOfElements = objectOfFirstRow.optJSONArray("elements");
        if (arrayOfElements == null || arrayOfElements.length() == 0) {
            Log.e(TAG, "invalid elements");
            return;
        }

        JSONObject objectElement = arrayOfElements.optJSONObject(0);
        if (objectElement == null) {
            Log.e(TAG, "invalid element json");
            return;
        }

        status = objectElement.has("status") ? objectElement.optString("status", null) : null;

        JSONObject objectDuration = objectElement.has("duration") ? objectElement.optJSONObject("duration") : null;
        if (objectDuration != null) {
            // The has() check keeps an absent value as null; a present but non-numeric value
            // becomes 0, because optLong falls back to 0.
            duration = objectDuration.has("value") ? objectDuration.optLong("value") : null;
        }

        JSONObject objectDistance = objectElement.has("distance") ? objectElement.optJSONObject("distance") : null;
        if (objectDistance != null) {
            distance = objectDistance.has("value") ? objectDistance.optLong("value") : null;
        }
    }

    /**
     * Distance is not checked: a response with status "OK" and a duration but no distance counts
     * as valid, so getDistance() can still return null here.
     */
    public boolean isDataValid() {
        return this.status != null &&
                this.duration != null &&
                ("OK".equals(this.status));
    }

    public Long getDistance() {
        return distance;
    }

    public Long getDuration() {
        return duration;
    }

    public String getStatus() {
        return status;
    }

    public String getJson() {
        return json;
    }
}
