/*
 * Sends user-level reports and queries to the server: home arrival and departure, traffic state,
 * the profile image, mobile configuration, emergency calls and log uploads. Two calling styles are
 * used. Fire-and-forget methods hand a body to the connection's queue and never look at the
 * result. Blocking methods send at once, check the WrappedResponse with success() and the
 * inherited isSuccessResponse, and return the JSON, a model, a boolean or null. Three of the
 * methods post to the same update_mobile_configuration endpoint, each with a different
 * "configuration" object.
 */
package evlaria.connection.http.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.RapidSOSParams;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.device.DeviceConfiguration;
import evlaria.device.DeviceConfigurationReporterApi;
import evlaria.location.locationreport.LocationReportInfo;
import evlaria.logging.report.LastLogRequestedAtResponse;
import evlaria.models.BluetoothTrigger;
import evlaria.models.ResponseData;
import evlaria.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApiManager extends BaseApiManager implements HomeApi, TrafficApi, DeviceConfigurationReporterApi,
    EmergencyApi, LogsReportApi {

  /**
   * Set once in the constructor and exposed as a public final field.
   */
  @NonNull
  public final LocationReportInfo locationReportInfo;

  public UserApiManager(@NonNull HttpConnectionManager connection, @NonNull LastLocationProvider lastLocationProvider,
                        @NonNull LocationReportInfo locationReportInfo, @NonNull ErrorCallback errorCallback) {
    // The base class keeps connection and errorCallback, which every method below uses to send
    // requests and report content errors.
    super(connection, lastLocationProvider, errorCallback);
    this.locationReportInfo = locationReportInfo;
  }

  public void addProfileImage(byte[] imageBytes) {
    // Uploads the bytes as a multipart part named "file" with an empty JSON object as extra data;
    // nothing here waits for or inspects the result.
    connection.uploadImageMultipartPostByQueue("/user/profile_image", "file", imageBytes, new JsonObject(), null, null);
  }

  @Override
  public void gotHome(@NonNull final GotHomeReportModel gotHomeReportModel, final String type, final long timestamp, long teamId) {
    JsonObject jsonObject = gotHomeReportModel.toJson();
    jsonObject.addProperty("timestamp", timestamp);
    jsonObject.addProperty("type", type);
    // A teamId of 0 leaves team_id out of the body, so the server only sees a team when a non-zero
    // id is given.
    if (teamId != 0) {
      jsonObject.addProperty("team_id", teamId);
    }

    connection.sendAPIPostRequestByQueue("/user/got_home", jsonObject, 0, null);
  }

  @Override
  public void leftHome(final String type, final long timestamp, final long teamId, @Nullable final String wifiDetectionResult) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("timestamp", timestamp);
    jsonObject.addProperty("type", type);

    // TextUtils.isEmpty is true for both null and "", so wifi_detection_result is sent only when
    // it has content.
    if (!TextUtils.isEmpty(wifiDetectionResult)) {
      jsonObject.addProperty("wifi_detection_result", wifiDetectionResult);
    }

    if (teamId != 0) {
      jsonObject.addProperty("team_id", teamId);
    }

    connection.sendAPIPostRequestByQueue("/user/left_home", jsonObject, 0, null);
  }

  @Override
  public JSONObject trafficDetected(int trafficType) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("traffic_type", trafficType);

    WrappedResponse response = connection.sendAPIPostRequest("/user/traffic_detected", jsonObject, 0L);
    // A missing or unsuccessful transport response returns null without calling errorCallback.
    // Only a response whose content fails isSuccessResponse is reported as an API error.
    if (response != null && response.success()) {
      JSONObject json = response.getJsonContent();
      if (isSuccessResponse(json)) {
        return json;
      }

      errorCallback.onApiError(new ResponseData(response, "/user/traffic_detected", null));
    }

    return null;
  }

  @Override
  public JSONObject outOfTraffic() {
    // Posts with a null body, so the request carries no fields.
    WrappedResponse response = connection.sendAPIPostRequest("/user/out_of_traffic", null, 0L);
    if (response != null && response.success()) {
      JSONObject json = response.getJsonContent();
      if (isSuccessResponse(json)) {
        return json;
      }
      errorCallback.onApiError(new ResponseData(response, "/user/out_of_traffic", null));
    }
    return null;
  }

  public User getUser() {
    WrappedResponse response = connection.sendAPIGetRequest("/user", 0L);

    if (response != null && response.success()) {
      JSONObject jsonObject = response.getJsonContent();
      if (isSuccessResponse(jsonObject)) {
        try {
          // getJSONObject throws if "user" is missing or is not an object. That case returns null
          // without reaching errorCallback.
          return new User(jsonObject.getJSONObject("user"));
        } catch (JSONException e) {
          e.printStackTrace();
          return null;
        }
      }

      errorCallback.onApiError(new ResponseData(response, "/user", null));
    }

    return null;
  }

  @Override
  public boolean updateBluetoothState(boolean isBluetoothOn, @NonNull BluetoothTrigger bluetoothTrigger) {
    // The trigger id may be null, and then "trigger" is omitted. For example, true with id 3 sends
    // {"configuration":{"bluetooth":true,"trigger":3}}.
    Integer triggerId = bluetoothTrigger.getId();

    JsonObject body = new JsonObject();
    JsonObject configuration = new JsonObject();
    configuration.addProperty("bluetooth", isBluetoothOn);

    if (triggerId != null) {
      configuration.addProperty("trigger", triggerId);
    }

    body.add("configuration", configuration);

    WrappedResponse response = connection.sendAPIPostRequest("/user/update_mobile_configuration", body, 0L);
    // True only when the response exists, its transport succeeded and its content passes
    // isSuccessResponse; failures are not sent to errorCallback.
    return ((response != null && response.success()) && isSuccessResponse(response.getJsonContent()));
  }

  public boolean updateGpsConfiguration(boolean isGpsEnabled) {
    JsonObject body = new JsonObject();
    JsonObject configuration = new JsonObject();
    configuration.addProperty("gps", isGpsEnabled);
    body.add("configuration", configuration);

    WrappedResponse response = connection.sendAPIPostRequest("/user/update_mobile_configuration", body, 0L);
    return ((response != null && response.success()) && isSuccessResponse(response.getJsonContent()));
  }

  @Override
  public boolean reportDeviceConfiguration(DeviceConfiguration configuration) {
    JsonObject body = new JsonObject();
    body.add("configuration", configuration.toJson());
    WrappedResponse response = connection.sendAPIPostRequest("/user/update_mobile_configuration", body, 0L);
    return ((response != null && response.success()) && isSuccessResponse(response.getJsonContent()));
  }

  public void needToLeaveView(long wayPointId, int actionType, long viewDisplayedTs, long actionBtnClickedTs) {
    JsonObject body = new JsonObject();
    body.addProperty("way_point_id", wayPointId);
    body.addProperty("code", actionType);
    // The display and button-click timestamps go under the short keys "s" and "c".
    body.addProperty("s", viewDisplayedTs);
    body.addProperty("c", actionBtnClickedTs);
    connection.sendAPIPostRequestByQueue("/user/need_to_leave_view", body, 0, null);
  }

  @Override
  public boolean rapidSOS(@Nullable RapidSOSParams params) {
    // A null params object sends no body.
    JsonObject body = params != null ? params.toJson() : null;
    WrappedResponse result = connection.sendAPIPostRequest("/user/rapid_sos", body, 1L);
    // Unlike the other blocking calls, success() is not checked; only a non-null response whose
    // content passes isSuccessResponse counts as success.
    return ((result != null) && isSuccessResponse(result.getJsonContent()));
  }

  @Override
  public boolean sendLogs(@NonNull byte[] compressed) {
    // The gzip bytes go as file "logs.gz" in part "log" by POST. Only transport success() decides
    // the result; the response content is not examined.
    WrappedResponse response = connection.sendApiMultipartPost("/user/client_logs", "logs.gz", compressed, null, "log", "POST", 1L);
    return ((response != null) && response.success());
  }

  @Nullable
  @Override
  public LastLogRequestedAtResponse getLastLogsRequestedAt() {
    // This key is passed both to ResponseData and to optString, so the two must stay the same.
    final String LAST_LOGS_REQUESTED_AT = "last_logs_requested_at";

    WrappedResponse response = connection.sendAPIGetRequest("/user/last_logs_requested_at", 0L);
    final JSONObject json = handleGeneralResponse(new ResponseData(response, "/user/last_logs_requested_at", LAST_LOGS_REQUESTED_AT), null);

    // optString returns "" when the key is absent, so a successful response without the field
    // still yields a response object.
    return json != null
        ? new LastLogRequestedAtResponse(json.optString(LAST_LOGS_REQUESTED_AT))
        : null;
  }

}
