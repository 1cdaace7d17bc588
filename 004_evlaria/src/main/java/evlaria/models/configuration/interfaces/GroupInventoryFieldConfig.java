/*
 * Declares the JSON keys and defaults for the group inventory settings. The default title and
 * subtitle reuse the InventoryFieldConfig codes TASK_TITLE (5) and CUSTOMER_ADDRESS (2), so the
 * getters are expected to return codes from that same set.
 */
package evlaria.models.configuration.interfaces;

/**
 * Interface for Group Inventory Field Configuration
 */

public interface GroupInventoryFieldConfig {

    String PARAM_NAME_GROUP_INVENTORY_FIELD_CONFIG = "group_inventory_field_config";

    String PARAM_NAME_GROUP_SHOW_PRIORITY = "show_priority";
    boolean DEFAULT_GROUP_INVENTORY_SHOW_PRIORITY = false;

    String PARAM_NAME_GROUP_INVENTORY_TITLE = "inventory_title";
    String PARAM_NAME_GROUP_INVENTORY_SUBTITLE = "inventory_subtitle";
    int DEFAULT_GROUP_INVENTORY_TITLE = InventoryFieldConfig.TASK_TITLE;
    int DEFAULT_GROUP_INVENTORY_SUBTITLE = InventoryFieldConfig.CUSTOMER_ADDRESS;

    boolean isGroupInventoryShowPriority();

    int getGroupInventoryTitle();

    int getGroupInventorySubtitle();

}
