/*
 * Maps numeric field type ids to constants, and getById returns TEXT for any id that no constant
 * carries, for example 5.
 */
package evlaria.models.configuration.forms;

import androidx.annotation.NonNull;

public enum FormFieldType {
    NUMBER(0),
    TEXT(1),
    BOOLEAN(2);

    private final int id;

    FormFieldType(int id) {
        this.id = id;
    }

    @NonNull
    public static FormFieldType getById(int id) {
        FormFieldType[] types = FormFieldType.values();
        for (int i = 0, length = types.length; i < length; i++) {
            FormFieldType current = types[i];
            if (current.id == id) {
                return current;
            }
        }

        return TEXT;
    }

    public int getId() {
        return id;
    }
}
