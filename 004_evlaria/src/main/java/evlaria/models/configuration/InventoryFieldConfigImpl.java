/*
 * Reads the inventory item display settings from a sub-object of the root JSON: an enabled switch,
 * priority, dimensions and weight switches, and int codes for title and subtitle. A missing root,
 * sub-object or key leaves the switches false and the codes at
 * INVENTORY_ORIGINAL_QUANTITY_X_INVENTORY_NAME and CUSTOMER_ADDRESS.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which fields an inventory item shows.
 */
public class InventoryFieldConfigImpl implements evlaria.models.configuration.interfaces.InventoryFieldConfig {
    private final boolean enabled;
    private final boolean inventoryShowPriority;
    private final int inventoryTitle;
    private final int inventorySubtitle;
    private final boolean inventoryShowDimensions;
    private final boolean showWeight;

    public InventoryFieldConfigImpl() {
        this(null);
    }

    public InventoryFieldConfigImpl(@Nullable JSONObject root) {
        // Values are read under PARAM_NAME_INVENTORY_FIELD_CONFIG, not from the root itself, so a
        // key placed at the top level is ignored.
        JSONObject json = root == null ? null : root.optJSONObject(PARAM_NAME_INVENTORY_FIELD_CONFIG);
        enabled = json != null ? json.optBoolean("enabled", false) : false;
        inventoryShowPriority = json != null ? json.optBoolean("show_priority", false) : false;
        // The codes are stored as raw ints with no range check; an unknown code from the server is
        // kept as is.
        inventoryTitle = json != null ? json.optInt("inventory_title", INVENTORY_ORIGINAL_QUANTITY_X_INVENTORY_NAME) : INVENTORY_ORIGINAL_QUANTITY_X_INVENTORY_NAME;
        inventorySubtitle = json != null ? json.optInt("inventory_subtitle", CUSTOMER_ADDRESS) : CUSTOMER_ADDRESS;
        inventoryShowDimensions = json != null ? json.optBoolean("show_dimensions", false) : false;
        showWeight = json != null ? json.optBoolean("show_weight", false) : false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInventoryShowPriority() {
        return inventoryShowPriority;
    }

    public int getInventoryTitle() {
        return inventoryTitle;
    }

    public int getInventorySubtitle() {
        return inventorySubtitle;
    }

    public boolean isInventoryShowDimensions() {
        return inventoryShowDimensions;
    }

    public boolean shouldShowWeight() {
        return showWeight;
    }

}
