/*
 * Fetches and posts task notes and uploads task images. getNote is a blocking GET that returns the
 * task object from the handled response. addNote and addImage build Gson bodies from ActionData,
 * pass them to decorateRequestBody, and queue the request on the connection. Inventory IDs are
 * left out when zero, and optional strings are left out when null or, for addImage, empty.
 */
package evlaria.connection.http.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.actions.ActionData;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;
import evlaria.models.enums.ImageType;

import org.json.JSONObject;

public class NoteApiManager extends BaseApiManager implements NoteApi {
    public NoteApiManager(@NonNull HttpConnectionManager connection,
                          @NonNull LastLocationProvider lastLocationProvider,
                          @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Nullable
    @Override
    public JSONObject getNote(long taskId, long noteId) {

        // Task 7 with note 3 gives /tasks/7/notes/3.
        String path = "" + "/tasks/" + taskId + "/notes" + "/" + noteId;

        WrappedResponse response = connection.sendAPIGetRequest(path, 0L);
        ResponseData responseData = new ResponseData(response, path, "task");
        JSONObject responseJson = handleGeneralResponse(responseData, null);
        JSONObject noteJson = null;
        if (responseJson != null) {
            // The note is read from the task key of the handled JSON. A failed request or a
            // missing key yields null.
            noteJson = responseJson.optJSONObject("task");
        }
        return noteJson;
    }

    @Override
    public void addNote(@NonNull ActionData actionsData, String note) {
        JsonObject body = new JsonObject();
        body.addProperty("note", note);
        // Here way_point_id is sent as a string, while addImage sends it as a number.
        body.addProperty("way_point_id", String.valueOf(actionsData.getWayPointId()));
        long taskInventoryId = actionsData.getTaskInventoryId();
        // A zero ID is treated as unset and omitted from the body.
        if (0 != taskInventoryId) {
            body.addProperty("task_inventory_id", taskInventoryId);
        }
        long actionId = actionsData.getActionId();
        if (actionId != 0) {
            body.addProperty("action_id", actionId);
        }
        String flowUUID = actionsData.getFlowUUID();
        if (flowUUID != null) {
            body.addProperty("flow_uuid", flowUUID);
        }

        // Decoration is applied after every field is set, so it receives the complete body.
        decorateRequestBody(body);

        // The note is queued with no callback, so the caller gets no result.
        connection.sendAPIPostRequestByQueue(
                "/tasks/" + actionsData.getTaskId() + "/notes",
                body,
                0L,
                null
        );
    }

    @Override
    public void addImage(@NonNull ActionData actionsData, @Nullable String fieldName, @NonNull byte[] image,
                         @NonNull ImageType type, ProgressListener listener, ResponseCallback callback) {

        long taskId = actionsData.getTaskId();
        long wayPointId = actionsData.getWayPointId();

        long taskInventoryId = actionsData.getTaskInventoryId();
        // Unlike addNote, the action ID comes from the action item and is sent even when it is
        // zero.
        long actionId = actionsData.getActionItem().getId();
        String formGroupUUID = actionsData.getFormGroupUUID();
        boolean shareWithCustomer = actionsData.getShareWithCustomer();
        String note = actionsData.getNote();

        // create the request body
        String imagePathPostfix = type.getPathPostfix();
        // ImageType supplies both the path suffix and the multipart field name.
        String path = "/tasks/" + taskId + imagePathPostfix;
        String imageParamName = type.getParamName();

        JsonObject body = new JsonObject();
        body.addProperty("way_point_id", wayPointId);
        if (!TextUtils.isEmpty(formGroupUUID)) {
            body.addProperty("form_group_uuid", formGroupUUID);
        }
        if (!TextUtils.isEmpty(fieldName)) {
            body.addProperty("form_field_key", fieldName);
        }
        if (!TextUtils.isEmpty(note)) {
            body.addProperty("note", note);
        }
        if (0 != taskInventoryId) {
            body.addProperty("task_inventory_id", taskInventoryId);
        }
        body.addProperty("action_id", actionId);
        body.addProperty("share_with_customer", shareWithCustomer);

        decorateRequestBody(body);

        connection.uploadImageMultipartPostByQueue(path, imageParamName, image, body, listener,
                response -> {
                    // ResponseData receives only the suffix, not the full /tasks/{id} path.
                    ResponseData responseData = new ResponseData(response, imagePathPostfix, null);
                    handleGeneralResponse(responseData, callback);
                }
        );
    }
}
