/*
 * Builds a form model from a JSON object, where the title and button label fall back to the
 * defaults the caller passes in and each entry of the "fields" array becomes a FormField built
 * with its array index. Every field goes into the viewable list. Only fields whose control is
 * reported as data also go into the data list, so the data list is an ordered subset of the
 * viewable one. Both lists are unmodifiable.
 */
package evlaria.models.configuration.forms;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Form {

    public static final int INVALID_FORM_ID = 0;

    private final List<FormField> viewableFields;
    private final List<FormField> dataFields;

    private String title;
    private String buttonLabel;


    public Form(@NonNull JSONObject form, @NonNull String defaultTitle, @NonNull String defaultButtonLabel) {
        title = form.optString("title", defaultTitle);
        buttonLabel = form.optString("button_label", defaultButtonLabel);
        // A label equal to the string form of JSONObject.NULL ("null") is replaced by the default,
        // just as a missing key would be.
        if (JSONObject.NULL.toString().equals(buttonLabel)) {
            buttonLabel = defaultButtonLabel;
        }

        JSONArray fields = form.optJSONArray("fields");
        if (fields == null) {
            // Without a fields array, both getters return the same shared empty list.
            viewableFields = dataFields = Collections.emptyList();
        } else {
            int n = fields.length();
            ArrayList<FormField> dataFields = new ArrayList<>(n);
            ArrayList<FormField> viewableFields = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                FormField f = new FormField(fields.optJSONObject(i), i);
                viewableFields.add(f);
                // LABEL and LOGO controls are shown but left out of the data list, because their
                // control reports false here.
                if (f.getControl().shouldBeIncludedInDataReport()) {
                    dataFields.add(f);
                }
            }
            this.dataFields = Collections.unmodifiableList(dataFields);
            this.viewableFields = Collections.unmodifiableList(viewableFields);
        }
    }

    @NonNull
    public Collection<FormField> getDataFields() {
        return dataFields;
    }

    public String getTitle() {
        return title;
    }

    @NonNull
    public String getButtonLabel() {
        return buttonLabel;
    }

    @NonNull
    public Collection<FormField> getViewableFields() {
        return viewableFields;
    }
}
