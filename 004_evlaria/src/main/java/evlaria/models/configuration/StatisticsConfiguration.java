/*
 * Reads how long customer data is kept after a task is done from a JSON object, defaulting to
 * zero, and reports whether the configured value means the data is deleted at once.
 */
package evlaria.models.configuration;

import org.json.JSONObject;

public class StatisticsConfiguration {
    private static final String PARAM_KEY_HOURS_TO_SAVE_CUSTOMER_DATA = "hours_to_save_customer_data_after_done";
    public static final int NEVER_SAVE_CUSTOMER_DATA = 0;
    private static final int DEFAULT_HOURS_TO_SAVE_CUSTOMER_DATA = NEVER_SAVE_CUSTOMER_DATA;

    public int hoursToSaveCustomerData;

    public StatisticsConfiguration(final JSONObject jsonObject) {
        // A missing or non-numeric key gives 0, which shouldDeleteCustomerDataImmediate treats as
        // delete at once.
        hoursToSaveCustomerData = jsonObject.optInt(
                PARAM_KEY_HOURS_TO_SAVE_CUSTOMER_DATA, DEFAULT_HOURS_TO_SAVE_CUSTOMER_DATA);
    }

    public StatisticsConfiguration() {
        resetToDefaults();
    }

    public int getHoursToSaveCustomerData() {
        return hoursToSaveCustomerData;
    }

    public boolean shouldDeleteCustomerDataImmediate() {
        // Only exactly 0 counts, so a negative value from the JSON returns false here.
        return hoursToSaveCustomerData == NEVER_SAVE_CUSTOMER_DATA;
    }

    public final void resetToDefaults() {
        hoursToSaveCustomerData = DEFAULT_HOURS_TO_SAVE_CUSTOMER_DATA;
    }
}
