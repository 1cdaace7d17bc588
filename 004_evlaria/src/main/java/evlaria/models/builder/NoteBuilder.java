/*
 * Turns a JSON array of note objects into a list of NoteData, giving each note that lacks an id a
 * fallback id and building it through NoteData's JSON constructor with the current local user id
 * passed along. Elements that cannot be read as objects are logged and skipped, so the result can
 * be shorter than the array. The string constants name the JSON keys a note object uses.
 */
package evlaria.models.builder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.NoteData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteBuilder {

    public final static String TAG = "NoteBuilder";
    public final static String DEFAULT_AUTHOR = "Admin";
    public final static String JSON_PARAM_NOTE_ID = "id";

    public final static String JSON_PARAM_WAY_POINT_ID           = "way_point_id";
    public final static String JSON_PARAM_USER_ID                = "user_id";
    public final static String JSON_PARAM_TITLE                  = "title";
    public final static String JSON_PARAM_CREATED_AT             = "created_at";
    public final static String JSON_PARAM_AUTHOR_NAME            = "author_name";

    public final static String JSON_PARAM_TYPE                   = "type";
    public final static String JSON_PARAM_CONTENT                = "note";
    public final static String JSON_PARAM_URL                    = "url";
    public final static String JSON_PARAM_FORM_GROUP_UUID        = "form_group_uuid";

    public final static String JSON_PARAM_FORM_FIELD_KEY         = "form_field_key";
    public final static String JSON_PARAM_THUMBNAIL_URL          = "thumbnail_url";
    public final static String JSON_PARAM_MEDIUM_URL             = "medium_url";
    public final static String JSON_PARAM_TASK_INVENTORY_ID      = "task_inventory_id";
    public final static String JSON_PARAM_ACTION_ID              = "action_id";
    public final static String JSON_PARAM_FLOW_UUID              = "flow_uuid";

    /**
     * The flag that control whether this note should be presented to the customer or not
     */
    public final static String JSON_PARAM_SHARE_WITH_CUSTOMER    = "share_with_customer";

    @NonNull
    public static List<NoteData> generateNotes(@Nullable JSONArray jNotes, long currentLocalUserId) {

        // A null array yields the shared immutable empty list, so callers must not add to the
        // result in that case.
        if (jNotes == null) {
            return Collections.emptyList();
        }

        final List <NoteData> list = new ArrayList<>(jNotes.length());
        NoteData note;

        JSONObject jNote;
        for (int i = 0; i < jNotes.length(); i++) {
            try {
                // getJSONObject throws JSONException when element i is not an object, such as a
                // number or string; the catch below logs it and the loop moves on to i + 1.
                jNote = jNotes.getJSONObject(i);

                if (jNote != null) {

                    // Assign ID for notes without ID
                    if (jNote.optLong(JSON_PARAM_NOTE_ID, -1) == -1) {
                        jNote.put(JSON_PARAM_NOTE_ID, i);
                    }

                    //add note to list
                    note = createNoteData(jNote, currentLocalUserId);
                    list.add(note);

                }
            } catch (JSONException e) {
                BringgLog.error(TAG, "generateNotes() err:" + e.getMessage());
            }
        }

        return list;
    }

    /**
     * The one place where a note object becomes NoteData; generateNotes calls it for every
     * readable element.
     */
    public static @NonNull NoteData createNoteData(@NonNull JSONObject jNote, long currentLocalUserId) {
        return new NoteData(jNote, currentLocalUserId);
    }

}
