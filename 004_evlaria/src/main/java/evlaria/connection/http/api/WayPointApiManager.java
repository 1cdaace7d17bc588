/*
 * Sends waypoint actions to the server: check-in and checkout (single and mass), missed waypoints,
 * form submission, waypoint and answers updates, ETA changes and the masked phone lookup.
 * Inventory calls are forwarded to a TaskInventoryApiManager that the constructor builds with the
 * same connection, location provider and error callback. Most methods put the request on the
 * connection's queue with a lambda. That lambda wraps the reply in a ResponseData tagged with the
 * URL and, where known, the task id, then passes it to handleGeneralResponse. getMaskedPhoneNumber
 * and updateEta instead block and return a value derived from the response.
 */
package evlaria.connection.http.api;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import evlaria.ErrorCallback;
import evlaria.actions.ActionData;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.content.ResultCallback;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;
import evlaria.models.QuestionResult;
import evlaria.models.ResponseData;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.providers.MaskedPhoneProvider;

import java.util.Collection;

import org.json.JSONObject;

public class WayPointApiManager extends BaseApiManager implements MaskedPhoneProvider, WaypointApi, TaskInventoryApi {

  /**
   * Used only to turn waypoint id collections and arrays into JSON arrays.
   */
  public final Gson gson;
  public final TaskInventoryApi taskInventoryApi;

  public WayPointApiManager(@NonNull final HttpConnectionManager connection,
                            @NonNull final LastLocationProvider lastLocationProvider,
                            @NonNull final Gson gson,
                            @NonNull final ErrorCallback errorCallback) {
    super(connection, lastLocationProvider, errorCallback);

    // Built here, not injected, so the five inventory methods below always share this manager's
    // connection and errorCallback.
    taskInventoryApi = new TaskInventoryApiManager(connection, lastLocationProvider, errorCallback);
    this.gson = gson;
  }

  /**
   * @param activationType reported to the server as activation_type
   */
  @Override
  @AnyThread
  public void checkIn(long taskId, long wayPointId, int activationType, @Nullable JsonObject body) {
    // A wayPointId of 0 drops the waypoint segment. Task 12 with waypoint 0 gives
    // "/tasks/12/checkin"; with waypoint 5 it gives "/tasks/12/way_points/5/checkin".
    final String url = "/tasks/" + taskId + (wayPointId != 0 ? "/way_points/" + wayPointId : "") + "/checkin";
    // A body passed by the caller is modified in place: activation_type and the common params are
    // added to that same object.
    if (body == null) {
      body = new JsonObject();
    }

    body.addProperty("activation_type", activationType);
    addCommonParams(body);

    connection.sendAPIPostRequestByQueue(url, body, 0, wrappedResponse -> {
      // The value returned by handleGeneralResponse is ignored, and no caller callback is
      // involved.
      handleGeneralResponse(new ResponseData(wrappedResponse, url, taskId), null);
    });
  }

  /**
   * @param activationType reported to the server as activation_type
   */
  @Override
  @AnyThread
  public void checkout(long taskId, long wayPointId, int activationType) {
    // Uses the same URL rule as checkIn, ending in "/checkout".
    final String url = "/tasks/" + taskId + (wayPointId != 0 ? "/way_points/" + wayPointId : "") + "/checkout";

    JsonObject body = new JsonObject();
    body.addProperty("activation_type", activationType);
    addCommonParams(body);

    connection.sendAPIPostRequestByQueue(url, body, 0, wrappedResponse -> {
      handleGeneralResponse(new ResponseData(wrappedResponse, url, taskId), null);
    });
  }

  @Override
  @AnyThread
  public void finishPickup(@NonNull Collection<Long> wayPointIds, @Nullable Collection<InventoryItem> inventories) {
    // The TypeToken gives Gson the generic type so the ids become a plain number array, for
    // example [3,4].
    JsonElement wayPointIdsArray = gson.toJsonTree(wayPointIds, new TypeToken<Collection<Long>>() {
    }.getType());
    JsonObject body = new JsonObject();
    body.add("way_point_ids", wayPointIdsArray);

    // Inventories are included only when the collection is non-null and non-empty. They are copied
    // into an ArrayList for the helper.
    if (inventories != null && !inventories.isEmpty()) {
      body.add("inventories", TaskInventoryApiManagerKtKt.inventoriesToJsonArray(new java.util.ArrayList<>(inventories)));
    }

    // Unlike massCheckIn, this body does not get addCommonParams.
    connection.sendAPIPostRequestByQueue("/way_points/mass_checkout", body, 0, (wrappedResponse) -> {
      handleGeneralResponse(new ResponseData(wrappedResponse, "/way_points/mass_checkout", null), null);
    });
  }

  @Override
  @AnyThread
  public void missedWayPoints(@NonNull long... wayPointIds) {
    // The varargs array is serialized directly, so a call with no ids sends "way_point_ids":[].
    JsonElement wayPointIdsArray = gson.toJsonTree(wayPointIds);
    JsonObject body = new JsonObject();
    body.add("way_point_ids", wayPointIdsArray);
    connection.sendAPIPostRequestByQueue("/way_points/missed", body, 0, (wrappedResponse) -> handleGeneralResponse(new ResponseData(wrappedResponse, "/way_points/missed", null), null));
  }

  @WorkerThread
  @Override
  @Nullable
  public String getMaskedPhoneNumber(long taskId, long wayPointId) {
    final String url = "/tasks/" + taskId + "/way_points/" + wayPointId + "/masked_phone_number";
    WrappedResponse wrappedResponse = connection.sendAPIGetRequest(url, 1L);
    // The response goes through handleGeneralResponse first, and its return value is discarded.
    // The same response is then inspected again below to pick out the phone number.
    handleGeneralResponse(new ResponseData(wrappedResponse, url, taskId), null);
    if (wrappedResponse != null && wrappedResponse.success()) {
      JSONObject jsonObject = wrappedResponse.getJsonContent();

      if (isSuccessResponse(jsonObject)) {
        // optString gives "" rather than null when phone_number is absent.
        return jsonObject.optString("phone_number");
      }

      // An error is reported only when there is JSON content. It is tagged with the short path
      // "/masked_phone_number", not the full URL.
      if (jsonObject != null) {
        errorCallback.onApiError(new ResponseData(wrappedResponse, "/masked_phone_number", null));
      }
    }

    return null;
  }

  @Override
  public void submitForm(long taskId, long waypointId, long taskInventoryId, long actionId, long formId, @Nullable String formGroupUUID, @Nullable String flowUUID, @NonNull JSONObject form, @Nullable ResponseCallback callback) {
    final String url = generateSubmitFormUrl(taskId, waypointId, formId);
    JsonObject body = new JsonObject();
    addCommonParams(body);
    // The form is sent as a JSON string under "data", not as a nested object.
    body.addProperty("data", form.toString());

    // Zero ids and empty UUIDs are left out of the body entirely.
    if (0 != actionId) {
      body.addProperty("action_id", actionId);
    }

    if (0 != taskInventoryId) {
      body.addProperty("task_inventory_id", taskInventoryId);
    }

    if (!TextUtils.isEmpty(formGroupUUID)) {
      body.addProperty("form_group_uuid", formGroupUUID);
    }

    if (!TextUtils.isEmpty(flowUUID)) {
      body.addProperty("flow_uuid", flowUUID);
    }

    // The caller's callback, which may be null, is handed to handleGeneralResponse together with
    // the response.
    HttpResponseCallback responseCallback = wrappedResponse -> handleGeneralResponse(new ResponseData(wrappedResponse, url, taskId), callback);

    // The check must match generateSubmitFormUrl. A positive formId is PATCHed to
    // ".../forms/{formId}"; otherwise the form is POSTed to ".../forms".
    if (formId > 0) {
      // EDIT existing form
      connection.sendApiPatchRequestByQueue(url, body, responseCallback);
    } else {
      // ADD new form
      connection.sendAPIPostRequestByQueue(url, body, 0, responseCallback);
    }
  }

  public String generateSubmitFormUrl(long taskId, long wpId, long formId) {
    // Task 7, waypoint 9 and formId 0 give "/tasks/7/way_points/9/forms"; formId 4 gives
    // ".../forms/4". Negative ids are treated like 0.
    return formId > 0
        ? "/tasks/" + taskId + "/way_points/" + wpId + "/forms/" + formId
        : "/tasks/" + taskId + "/way_points/" + wpId + "/forms";
  }

  @Override
  public void updateWayPoint(@NonNull WayPointUpdatedDataFromApp data) {
    JsonObject json = data.convertToJson();

    // When there is nothing to convert, the method logs and sends nothing.
    if (json == null) {
      BringgLog.error("WayPointApiManager", "updateWayPoint: no data");
      return;
    }

    // The waypoint id is written into the body as well as the URL path.
    json.addProperty("id", data.getWayPointId());

    final long taskId = data.getTaskId();
    final String wayPointPath = "/tasks/" + taskId + "/way_points/" + data.getWayPointId();
    // Sent as a PUT to the waypoint's own path.
    connection.sendAPIPutRequestByQueue(wayPointPath, json, 0, wrappedResponse -> handleGeneralResponse(new ResponseData(wrappedResponse, wayPointPath, taskId), null));
  }

  @Override
  public void updateAnswersFlow(@NonNull ActionData actionData) {
    JsonObject body = new JsonObject();
    JsonArray answers = new JsonArray();
    for (QuestionResult question : actionData.getQuestionsResults()) {
      JsonObject jsonObject = question.toJsonObject();
      answers.add(jsonObject);
    }

    if (answers.size() != 0) {
      body.add("answers", answers);
    }

    // Nothing is added to the body before this point except "answers", so an empty body means
    // there were no question results.
    if (body.size() == 0) {
      BringgLog.error("WayPointApiManager", "updateAnswersFlow: data is missing");
      return;
    }

    body.addProperty("task_id", actionData.getTaskId());
    body.addProperty("way_point_id", actionData.getWayPointId());

    final long taskInventoryId = actionData.getTaskInventoryId();
    // Only a positive task inventory id is sent.
    if (taskInventoryId > 0) {
      body.addProperty("task_inventory_id", taskInventoryId);
    }

    final String flowUUID = actionData.getFlowUUID();
    if (!TextUtils.isEmpty(flowUUID)) {
      body.addProperty("flow_uuid", flowUUID);
    }

    connection.sendAPIPostRequestByQueue("/way_points/answers", body, 0, wrappedResponse -> handleGeneralResponse(new ResponseData(wrappedResponse, "/way_points/answers", actionData.getTaskId()), null));
  }

  @AnyThread
  @Override
  public void massCheckIn(@NonNull long[] wayPointIds) {
    JsonObject body = new JsonObject();
    // Uses a TypeToken for long[] so the primitive array becomes a JSON number array.
    body.add("way_point_ids", gson.toJsonTree(wayPointIds, new TypeToken<long[]>() {
    }.getType()));
    // The common params are added next to the ids, unlike the mass checkout in finishPickup.
    addCommonParams(body);

    connection.sendAPIPostRequestByQueue("/way_points/mass_checkin", body, 0, wrappedResponse -> {
      handleGeneralResponse(new ResponseData(wrappedResponse, "/way_points/mass_checkin", null), null);
    });
  }

  @Nullable
  @WorkerThread
  @Override
  public JSONObject updateEta(long wayPointId, long eta) {
    JsonObject body = new JsonObject();
    body.addProperty("eta", eta);
    final String path = "/way_points/" + wayPointId + "/update_eta";
    // This is a blocking PATCH. The method returns whatever handleGeneralResponse gives for it,
    // which may be null.
    WrappedResponse wrappedResponse = connection.sendApiPatchRequest(path, body, 0L);
    return handleGeneralResponse(new ResponseData(wrappedResponse, path, null), null);
  }

  @Override
  public void createInventory(@NonNull InventoryItem inventoryItem, @NonNull ResultCallback<InventoryItem> callback) {
    // Each inventory method forwards unchanged to the manager created in the constructor.
    taskInventoryApi.createInventory(inventoryItem, callback);
  }

  @Override
  public void updateInventoryQuantities(@NonNull Inventory inventoryItem) {
    taskInventoryApi.updateInventoryQuantities(inventoryItem);
  }

  @Override
  public void updateInventoryQuantities(long wayPointId, @NonNull Collection<? extends Inventory> inventoryItems, @Nullable String comment) {
    taskInventoryApi.updateInventoryQuantities(wayPointId, inventoryItems, comment);
  }

  @Override
  public void updateRejectedInventories(long reasonId, @NonNull String reasonText, @NonNull Collection<? extends Inventory> inventoryItems) {
    taskInventoryApi.updateRejectedInventories(reasonId, reasonText, inventoryItems);
  }

  @Override
  public void updateInventoryDetails(@NonNull final InventoryBuilder inventory) {
    taskInventoryApi.updateInventoryDetails(inventory);
  }
}
