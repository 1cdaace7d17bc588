/*
 * Builds and queues the HTTP POST requests of a driver action flow: question answers, a form, and
 * photo or signature uploads. Each endpoint is the rule's getApiPath(resourceId) with a fixed
 * suffix added, and each body carries the rule's id under "rule". Requests go through the
 * connection's queue methods, so every method returns before any reply. Replies to the form and to
 * uploads go through handleGeneralResponse; only the form passes the caller's callback on, and
 * answers are sent with no callback. Photo and signature uploads share uploadFile and differ only
 * in suffix and file name.
 */
package app.driveraction.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.api.BaseApiManager;
import evlaria.connection.http.api.UserActionsApi;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.utils.JsonSerializer;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.models.QuestionResult;
import evlaria.models.ResponseData;
import evlaria.models.enums.DriverActionRule;

import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link UserActionsApi}
 * sends all actions related to the flow and support DriverAction as part of it
 */
public class DriverActionManager extends BaseApiManager implements UserActionsApi {

    /**
     * Simple class name, used as the log tag.
     */
    public final String tag = DriverActionManager.class.getSimpleName();

    public DriverActionManager(@NonNull HttpConnectionManager connection, @NonNull LastLocationProvider lastLocationProvider, @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @AnyThread
    @Override
    public void submitQuestionResultsOnDriverActionFlow(long resourceId, @NonNull List<QuestionResult> questionResults, @NonNull DriverActionRule rule) {
        // An empty list is logged and dropped without any request, so the caller sees nothing
        // beyond the log.
        if (questionResults.isEmpty()) {
            BringgLog.error(tag, "updateAnswersFlow: questionResults is empty");
            return;
        }

        // Answers are serialized with each result's own toJsonObject, in list order.
        JsonArray answersArray = new JsonArray();
        for (QuestionResult result : questionResults) {
            answersArray.add(result.toJsonObject());
        }

        JsonObject jParams = new JsonObject();
        jParams.add("answers", answersArray);
        jParams.addProperty("rule", rule.getId());

        String apiPath = rule.getApiPath(resourceId).concat("/answers");
        // No response callback is given, so nothing reports the outcome of this request back.
        connection.sendAPIPostRequestByQueue(apiPath, jParams, 0L, null);
    }

    @AnyThread
    @Override
    public void submitFormOnDriverActionFlow(long resourceId, @NonNull Map<String, Object> data, @Nullable String formGroupUuid, long actionId, @NonNull DriverActionRule rule, @Nullable ResponseCallback callback) {
        String apiPath = rule.getApiPath(resourceId).concat("/forms");

        // The ResponseData is labelled with "/forms" alone, while uploadFile labels its responses
        // with the full apiPath.
        HttpResponseCallback responseCallback = wrappedResponse -> {
            ResponseData responseData = new ResponseData(wrappedResponse, "/forms", null);
            handleGeneralResponse(responseData, callback);
        };

        JsonObject jParams = new JsonObject();
        // Common params go in first, so if one of them shares a name with a key set below, the
        // later value replaces it.
        addCommonParams(jParams);
        // A null formGroupUuid is stored as a JSON null rather than left out.
        jParams.addProperty("form_group_uuid", formGroupUuid);
        // An actionId of 0 is treated as absent and the key is omitted, whereas uploadFile always
        // sends action_id, even when it is 0.
        if (0L != actionId)
            jParams.addProperty("action_id", actionId);

        JsonObject jData = new JsonObject();
        // The map's entries are copied into a nested "data" object, so form fields sit under data,
        // not at the top level of the body.
        JsonSerializer.fromMap(jData, data);
        jParams.add("data", jData);
        jParams.addProperty("rule", rule.getId());

        connection.sendAPIPostRequestByQueue(apiPath, jParams, 0L, responseCallback);
    }

    @AnyThread
    @Override
    public void uploadImageOnDriverActionFlow(long resourceId, @NonNull byte[] imageByteArray, String apiKey, long actionId, @NonNull DriverActionRule rule) {
        // Posts the bytes to the rule's path plus "/photos" under the name image.jpeg.
        final String fileName = "image.jpeg";
        final String path = "/photos";
        uploadFile(resourceId, imageByteArray, actionId, path, fileName, rule);
    }

    @AnyThread
    @Override
    public void uploadSignatureOnDriverActionFlow(long resourceId, @NonNull byte[] imageByteArray, String apiKey, long actionId, @NonNull DriverActionRule rule) {
        // Same upload as photos, but to "/signatures" with the name signature.jpeg.
        final String fileName = "signature.jpeg";
        final String path = "/signatures";
        uploadFile(resourceId, imageByteArray, actionId, path, fileName, rule);
    }

    /**
     * upload image or signature
     */
    @AnyThread
    public final void uploadFile(long resourceId, @NonNull byte[] imageByteArray, long actionId, @NonNull String path, @NonNull String fileName, @NonNull DriverActionRule rule) {
        // For example, path "/signatures" gives rule.getApiPath(resourceId) followed by
        // "/signatures".
        String apiPath = rule.getApiPath(resourceId).concat(path);

        JsonObject jCommonValues = new JsonObject();
        jCommonValues.addProperty("action_id", actionId);
        jCommonValues.addProperty("rule", rule.getId());

        // Added after action_id and rule, so a common key with either name would replace it.
        addCommonParams(jCommonValues);

        // The reply is passed to handleGeneralResponse with a null callback, so no caller is told
        // the result of the upload.
        HttpResponseCallback responseCallback = wrappedResponse -> {
            final ResponseData responseData = new ResponseData(wrappedResponse, apiPath, null);
            handleGeneralResponse(responseData, null);
        };

        connection.uploadImageMultipartPostByQueue(apiPath, fileName, imageByteArray, jCommonValues, null, responseCallback);
    }
}
