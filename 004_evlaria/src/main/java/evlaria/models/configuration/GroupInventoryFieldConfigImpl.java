/*
 * Reads three group-inventory display settings from a sub-object of the root JSON: a show-priority
 * switch and int codes for title and subtitle. Each falls back to its DEFAULT_ constant when the
 * root is null, the sub-object is missing or the key cannot be read.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which fields a group of inventory shows.
 */
public class GroupInventoryFieldConfigImpl implements evlaria.models.configuration.interfaces.GroupInventoryFieldConfig {
    private final boolean groupInventoryShowPriority;
    private final int groupInventoryTitle;
    private final int groupInventorySubtitle;

    public GroupInventoryFieldConfigImpl() {
        this(null);
    }

    public GroupInventoryFieldConfigImpl(@Nullable JSONObject root) {
        // A null root and a root without the sub-object lead to the same all-default result, since
        // json is null in both cases.
        JSONObject json = root == null ? null : root.optJSONObject(PARAM_NAME_GROUP_INVENTORY_FIELD_CONFIG);
        groupInventoryShowPriority = json != null ? json.optBoolean("show_priority", DEFAULT_GROUP_INVENTORY_SHOW_PRIORITY) : DEFAULT_GROUP_INVENTORY_SHOW_PRIORITY;
        // Title and subtitle are kept as raw int codes with no range check, so any int the server
        // sends is stored.
        groupInventoryTitle = json != null ? json.optInt("inventory_title", DEFAULT_GROUP_INVENTORY_TITLE) : DEFAULT_GROUP_INVENTORY_TITLE;
        groupInventorySubtitle = json != null ? json.optInt("inventory_subtitle", DEFAULT_GROUP_INVENTORY_SUBTITLE) : DEFAULT_GROUP_INVENTORY_SUBTITLE;
    }

    public boolean isGroupInventoryShowPriority() {
        return groupInventoryShowPriority;
    }

    public int getGroupInventoryTitle() {
        return groupInventoryTitle;
    }

    public int getGroupInventorySubtitle() {
        return groupInventorySubtitle;
    }

}
