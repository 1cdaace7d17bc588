/*
 * Declares the JSON keys for the inventory display settings, plus the integer codes 1 to 5 that
 * select which task or customer attribute is shown. getInventoryTitle and getInventorySubtitle are
 * meant to return one of these codes.
 */
package evlaria.models.configuration.interfaces;

/**
 * Interface for Inventory Field Configuration
 */

public interface InventoryFieldConfig {

    String PARAM_NAME_INVENTORY_FIELD_CONFIG = "inventory_field_config";

    String PARAM_NAME_SHOW_PRIORITY = "show_priority";

    String PARAM_NAME_INVENTORY_TITLE = "inventory_title";
    String PARAM_NAME_INVENTORY_SUBTITLE = "inventory_subtitle";

    String PARAM_NAME_SHOW_DIMENSIONS = "show_dimensions";
    String PARAM_NAME_SHOW_WEIGHT = "show_weight";

    int INVENTORY_ORIGINAL_QUANTITY_X_INVENTORY_NAME = 1;
    int CUSTOMER_ADDRESS = 2;
    int TASK_EXTERNAL_ID = 3;
    int CUSTOMER_NAME = 4;
    int TASK_TITLE = 5;

    boolean isInventoryShowPriority();

    int getInventoryTitle();

    int getInventorySubtitle();

    boolean isInventoryShowDimensions();

    boolean isEnabled();

    boolean shouldShowWeight();
}
