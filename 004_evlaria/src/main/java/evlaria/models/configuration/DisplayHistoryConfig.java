/*
 * Reads three history-screen switches once from a JSON object; each is false when the object is
 * null, the key is absent or the value cannot be read as a boolean, and the no-argument
 * constructor gives the all-false set.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which history screens the driver may open.
 */
public class DisplayHistoryConfig {
    public final boolean needDisplayHistoryShifts;
    public final boolean needDisplayHistoryOrders;
    public final boolean needDisplayHistoryPayments;

    public DisplayHistoryConfig() {
        this(null);
    }

    /**
     * The fields are final and set only here, so a changed configuration needs a new instance
     * rather than an update of this one.
     */
    public DisplayHistoryConfig(@Nullable JSONObject json) {
        needDisplayHistoryShifts = json != null ? json.optBoolean("display_history_shifts", false) : false;
        needDisplayHistoryOrders = json != null ? json.optBoolean("display_history_orders", false) : false;
        needDisplayHistoryPayments = json != null ? json.optBoolean("display_history_payments", false) : false;
    }

}
