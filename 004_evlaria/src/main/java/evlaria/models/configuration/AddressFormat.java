/*
 * Reads the address format string, and whether a second line is shown, from an optional JSON
 * object.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How addresses are shown: which parts, in which order.
 */
public class AddressFormat {
    private final String format;
    private final boolean showSecondLine;

    public AddressFormat() {
        this(null);
    }

    public AddressFormat(@Nullable JSONObject json) {
        // A missing object, a missing key and a JSON null all give an empty format instead of the
        // text "null".
        format = json != null && !json.isNull("format") ? json.optString("format", "") : "";
        // The second line shows unless the config turns it off.
        showSecondLine = json != null ? json.optBoolean("show_second_line", true) : true;
    }

    public String getFormat() {
        return format;
    }

    public boolean isShowSecondLine() {
        return showSecondLine;
    }

}
