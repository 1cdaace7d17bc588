package evlaria.models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Why a task is cancelled when the driver rejected every item of its current waypoint.
 */
public class InventoryRejectionCancellationReason extends CancellationReason {
    public static final long ID = -1;
    public static final String TEXT = "all inventory items were rejected";

    public InventoryRejectionCancellationReason() {
        super(json());
    }

    @NonNull
    private static JSONObject json() {
        try {
            return new JSONObject().put(PARAM_ID, ID).put(PARAM_TEXT, TEXT);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
