/*
 * Maps numeric control ids from configuration to control kinds, and records for each whether a
 * field using it is reported as data. Form uses that flag to split its fields.
 */
package evlaria.models.configuration.forms;

import androidx.annotation.NonNull;

public enum FormFieldControl {

    INPUT(0, true),
    CHECKBOX(1, true),
    SWITCH(2, true),
    RADIO(3, true),
    DROPDOWN(4, true),
    DRAW_SURFACE(5, true),
    PHOTO(6, true),
    LABEL(7, false),
    LOGO(8, false),
    DATE(10, true),
    ;

    private final int id;
    private final boolean shouldBeIncludedInDataReport;

    FormFieldControl(int id, boolean shouldBeIncludedInDataReport) {
        this.id = id;
        this.shouldBeIncludedInDataReport = shouldBeIncludedInDataReport;
    }

    @NonNull
    public static FormFieldControl getById(int id) {
        FormFieldControl[] controls = FormFieldControl.values();
        for (int i = 0, length = controls.length; i < length; i++) {
            FormFieldControl current = controls[i];
            if (current.id == id) {
                return current;
            }
        }
        return INPUT; //default
    }

    public boolean shouldBeIncludedInDataReport() {
        return shouldBeIncludedInDataReport;
    }

    public int getId() {
        return id;
    }
}
