/*
 * The driver SDK's REST entry point. The constructor builds a BaseApiManager and seven area
 * managers over one connection, last-location provider and error callback; many interface methods
 * forward to these managers, and the rest build a Gson body here. Requests come in two styles.
 * Blocking sendAPI…Request calls return a WrappedResponse, either raw to the caller or passed
 * through handle() to give a JSONObject or null. …ByQueue calls take a callback, usually from
 * general(), that passes the response to base.handleGeneralResponse. Static predicates recognise
 * the task requests by HTTP method and URL.
 */
package evlaria.connection.http.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import evlaria.ErrorCallback;
import evlaria.SDKExecutors;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.DistanceMatrix;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.content.ResultCallback;
import evlaria.content.floating_inventory.ScanRequestData;
import evlaria.controllers.LastLocationProvider;
import evlaria.driver.model.result.AcceptRunResult;
import evlaria.driver.model.result.FloatingInventoryScanResult;
import evlaria.driver.model.result.TakeOwnershipResult;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.models.Break;
import evlaria.models.ResponseData;
import evlaria.models.Scan;
import evlaria.models.User;
import evlaria.models.Vehicle;
import evlaria.models.inventory.FloatingInventoryItem;
import evlaria.models.runs.Run;
import evlaria.models.tasks.Task;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.runs.AvailableRunsCallback;
import evlaria.util.DeviceIdGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The REST API of the driver SDK: the API managers of each area over one transport, and the
 * calls of the areas that have no manager of their own.
 */
public class ApiManager implements AuthenticationApi, NoteApi, TasksApi, ScanApi, BreaksApi, RunsApi,
        ConfigurationApi, ETAApi, FloatingInventoryApi, VehiclesApi, AnalyticsApi,
        WaypointApi, TaskInventoryApi, evlaria.providers.MaskedPhoneProvider, DeliveryBlocksApi, EmergencyApi,
        LogsReportApi, evlaria.history.TasksHistoryApi, HomeApi, TrafficApi, evlaria.device.DeviceConfigurationReporterApi,
        DepositsApi, evlaria.controllers.network_events_counter.EventsCounterApi, UserActionsApi {

    @NonNull
    public final Context context;
    @NonNull
    public final Gson gson;
    /**
     * Only takeOwnershipOnScan uses the network executor; every other blocking call here runs on
     * the thread that calls it.
     */
    @NonNull
    public final SDKExecutors executors;
    /**
     * Every request goes through this single transport, including the requests of the area
     * managers, which all receive it in the constructor.
     */
    @NonNull
    public final HttpConnectionManager connection;
    /**
     * Read only by registerToPushService, which fills the device_id field from it.
     */
    @NonNull
    public final DeviceIdGenerator deviceIdGenerator;
    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public final ShiftStateProvider shiftStateProvider;
    /**
     * Checks responses through handleGeneralResponse, and adds the common body fields for the
     * start, silent-event and parking requests.
     */
    @NonNull
    private final BaseApiManager base;

    /**
     * Area managers, all created in the constructor over the same connection, location provider
     * and error callback. They are public fields, so callers can also reach them directly.
     */
    @NonNull
    public final LoginApiManager loginApi;
    @NonNull
    public final NoteApiManager noteApi;
    @NonNull
    public final WayPointApiManager wayPointApi;
    @NonNull
    public final DeliveryBlocksApiManager deliveryBlocksApi;
    @NonNull
    public final UserApiManager userApi;
    @NonNull
    public final DepositsApiManager depositsApi;
    @NonNull
    public final app.driveraction.api.DriverActionManager driverActionApi;

    public ApiManager(@NonNull Context context, @NonNull Gson gson, @NonNull SDKExecutors executors,
                      @NonNull HttpConnectionManager connection, @NonNull LastLocationProvider lastLocationProvider,
                      @NonNull ConfigProvider configProvider, @NonNull ShiftStateProvider shiftStateProvider,
                      @NonNull ErrorCallback errorCallback, @NonNull DeviceIdGenerator deviceIdGenerator) {
        this.context = context;
        this.gson = gson;
        this.executors = executors;
        this.connection = connection;
        this.deviceIdGenerator = deviceIdGenerator;
        this.configProvider = configProvider;
        this.shiftStateProvider = shiftStateProvider;
        // Building base and the managers sends no request; they only keep the shared
        // collaborators.
        this.base = new BaseApiManager(connection, lastLocationProvider, errorCallback);
        // The login manager gets a LoginResponseMapper built on this class's Gson instance, so
        // login responses are mapped with the same Gson as the rest of the class.
        this.loginApi = new LoginApiManager(connection, lastLocationProvider, errorCallback, new evlaria.account.LoginResponseMapper(gson));
        this.noteApi = new NoteApiManager(connection, lastLocationProvider, errorCallback);
        this.wayPointApi = new WayPointApiManager(connection, lastLocationProvider, gson, errorCallback);
        this.deliveryBlocksApi = new DeliveryBlocksApiManager(connection, lastLocationProvider, errorCallback);
        // the location report info is only kept by UserApiManager, never read
        this.userApi = new UserApiManager(connection, lastLocationProvider,
                lastLocationProvider instanceof evlaria.location.locationreport.LocationReportInfo
                        ? (evlaria.location.locationreport.LocationReportInfo) lastLocationProvider : () -> 0L,
                errorCallback);
        this.depositsApi = new DepositsApiManager(connection, lastLocationProvider, errorCallback);
        this.driverActionApi = new app.driveraction.api.DriverActionManager(connection, lastLocationProvider, errorCallback);
    }

    /** The request for the open tasks. */
    public static boolean isOpenTasksRequest(@NonNull evlaria.connection.http.models.WrappedRequest request) {
        // Matches only a GET whose URL ends with the path used by getTasks and getTasksByQueue:
        // ".../tasks/open" matches, but ".../tasks/open?page=2" does not.
        return "GET".equals(request.getMethod()) && request.getUrl().endsWith("/tasks/open");
    }

    /** The request for several tasks by id. */
    public static boolean isTaskBatchGetRequest(@NonNull evlaria.connection.http.models.WrappedRequest request) {
        // Matches a GET whose URL contains the path batchGetTasks builds, wherever it appears, for
        // example ".../tasks?ids=4,7".
        return "GET".equals(request.getMethod()) && request.getUrl().contains("/tasks?ids=");
    }

    /** The request for one task by id. */
    public static boolean isGetTaskByIdRequest(@NonNull evlaria.connection.http.models.WrappedRequest request) {
        // matches() must cover the whole URL, so it has to end in "/tasks/" plus digits.
        // ".../tasks/42" matches, while ".../tasks/42/accept" and ".../tasks/open" do not.
        // fetchTask and getTaskByQueue build paths of this shape.
        return "GET".equals(request.getMethod()) && request.getUrl().matches(".*/tasks/\\d+$");
    }

    @Nullable
    private JSONObject handle(@NonNull WrappedResponse response, @NonNull String path, @Nullable String key) {
        // Wraps the response, the path and the expected key in a ResponseData for base to judge,
        // with no callback. Callers here treat null as failure and anything else as the response
        // body.
        return base.handleGeneralResponse(new ResponseData(response, path, key), null);
    }

    @NonNull
    private HttpResponseCallback general(@NonNull String path) {
        // The callback used by most queued calls. Base handles the response with no caller
        // callback and its result is dropped, so the caller never learns whether the request
        // succeeded.
        return response -> base.handleGeneralResponse(new ResponseData(response, path, null), null);
    }

    // Authentication

    @NonNull
    @Override
    public evlaria.account.LoginResponse loginWithPhone(@NonNull String phone, @NonNull String verificationCode,
                                                        @Nullable String merchantUuid, @NonNull String countryCode) {
        // This and the other authentication calls below only forward to loginApi, with the
        // arguments unchanged.
        return loginApi.loginWithPhone(phone, verificationCode, merchantUuid, countryCode);
    }

    @NonNull
    @Override
    public evlaria.account.LoginResponse loginWithEmail(@NonNull String email, @NonNull String password, @Nullable String merchantUuid) {
        return loginApi.loginWithEmail(email, password, merchantUuid);
    }

    @NonNull
    @Override
    public evlaria.account.LoginResponse loginWithOIDCToken(@NonNull String oidcToken) {
        return loginApi.loginWithOIDCToken(oidcToken);
    }

    @NonNull
    @Override
    public evlaria.account.LoginResponse loginWithQRCode(@NonNull String loginToken, @NonNull String loginSecret) {
        return loginApi.loginWithQRCode(loginToken, loginSecret);
    }

    @NonNull
    @Override
    public evlaria.account.LoginResponse refreshTokens(@NonNull String url) {
        return loginApi.refreshTokens(url);
    }

    @Override
    public void logout(@Nullable ResponseCallback callback) {
        loginApi.logout(callback);
    }

    @Override
    public boolean requestPhoneVerificationCode(@NonNull String phone) {
        return loginApi.requestPhoneVerificationCode(phone);
    }

    @Override
    public boolean requestResendPassword(@NonNull String email) {
        return loginApi.requestResendPassword(email);
    }

    @Override
    public String createLoginUrl(@NonNull String loginToken, @NonNull String loginSecret) {
        return loginApi.createLoginUrl(loginToken, loginSecret);
    }

    /** The logged-in user, or null when it could not be had. */
    @Nullable
    public User getUser() {
        // A blocking GET on the caller's thread.
        WrappedResponse response = connection.sendAPIGetRequest("/user", 0L);
        JSONObject json = handle(response, "/user", "user");
        try {
            // Returns null both when handle reports failure and when the body has no "user" object
            // or a User cannot be built from it, because any exception is swallowed.
            return json == null ? null : new User(json.getJSONObject("user"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The merchant's texts changed since the given time (all when empty). */
    @Nullable
    public JSONObject getStringsTranslations(@NonNull String lastUpdated) {
        // An empty value fetches every text; otherwise the value is appended as the since
        // parameter, so "X" gives "/translations?since=X".
        String path = lastUpdated.isEmpty() ? "/translations" : "/translations?since=" + lastUpdated;
        // handle gets "/translations" without the query, so both forms are handled under one path.
        // The whole body is returned, and ResourcesRepository reads "translations" and
        // "updated_at" from it.
        return handle(connection.sendAPIGetRequest(path, 0L), "/translations", "translations");
    }

    // Notes

    @Override
    public JSONObject getNote(long taskId, long noteId) {
        // The note and image calls only forward to noteApi.
        return noteApi.getNote(taskId, noteId);
    }

    @Override
    public void addNote(@NonNull evlaria.actions.ActionData actionsData, String note) {
        noteApi.addNote(actionsData, note);
    }

    @Override
    public void addImage(@NonNull evlaria.actions.ActionData actionsData, @Nullable String fieldName, @NonNull byte[] image,
                         @NonNull evlaria.models.enums.ImageType type, evlaria.connection.http.callbacks.ProgressListener listener,
                         ResponseCallback callback) {
        noteApi.addImage(actionsData, fieldName, image, type, listener, callback);
    }

    // Tasks

    @NonNull
    @Override
    public WrappedResponse getTasks() {
        // Returns the raw response; nothing here passes it through base, so the caller must check
        // it.
        return connection.sendAPIGetRequest("/tasks/open", 0L);
    }

    @Override
    public void getTasksByQueue(@NonNull HttpResponseCallback callback) {
        // The queued variant; the caller's callback receives the response directly, not through
        // general().
        connection.sendAPIGetRequestByQueue("/tasks/open", true, callback);
    }

    @Override
    public void getTaskByQueue(long taskId, @NonNull HttpResponseCallback callback) {
        connection.sendAPIGetRequestByQueue("/tasks/" + taskId, true, callback);
    }

    @Override
    public void batchGetTasks(@NonNull Collection<Long> taskIds, @NonNull HttpResponseCallback callback) {
        // Comma-joins the ids in iteration order, so {4, 7, 9} gives "/tasks?ids=4,7,9". An empty
        // collection still sends "/tasks?ids=" with nothing after it.
        StringBuilder ids = new StringBuilder();
        for (Long id : taskIds) {
            if (ids.length() > 0) ids.append(',');
            ids.append(id);
        }
        connection.sendAPIGetRequestByQueue("/tasks?ids=" + ids, true, callback);
    }

    @NonNull
    @Override
    public WrappedResponse fetchTask(long taskId) {
        // Raw response, as with getTasks; the path has the same shape as in getTaskByQueue, which
        // isGetTaskByIdRequest recognises.
        return connection.sendAPIGetRequest("/tasks/" + taskId, 0L);
    }

    @NonNull
    @Override
    public WrappedResponse getFutureTasks() {
        return connection.sendAPIGetRequest("/tasks/future", 0L);
    }

    @Override
    public void massStart(@NonNull long[] taskIds) {
        // The body is {"task_ids":[...]}, so {1, 2} gives {"task_ids":[1,2]}. It is queued with
        // general(), so no result reaches the caller.
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        for (long id : taskIds) ids.add(id);
        body.add("task_ids", ids);
        connection.sendAPIPostRequestByQueue("/tasks/mass_start", body, 0L, general("/tasks/mass_start"));
    }

    @Override
    public void updatePricing(long taskId, double totalPrice, double deliveryPrice, double leftToBePaid) {
        // The three prices go as numbers in one PUT to "/tasks/{id}/pricing", queued with no
        // result for the caller.
        JsonObject body = new JsonObject();
        body.addProperty("total_price", totalPrice);
        body.addProperty("delivery_price", deliveryPrice);
        body.addProperty("left_to_be_paid", leftToBePaid);
        String path = "/tasks/" + taskId + "/pricing";
        connection.sendAPIPutRequestByQueue(path, body, 0L, general(path));
    }

    // Scans

    @Override
    public void scan(@NonNull Scan scan, @Nullable String scanName, @Nullable ResponseCallback callback) {
        // Starts from Gson's tree of the Scan, so the field names follow Gson's mapping of that
        // class; scan_name is added only when one is given.
        JsonObject body = gson.toJsonTree(scan).getAsJsonObject();
        if (scanName != null) body.addProperty("scan_name", scanName);
        // Unlike general(), this passes the caller's callback and the scan's task id into
        // ResponseData, so the caller hears the outcome.
        connection.sendAPIPostRequestByQueue("/scans", body, 0L,
                response -> base.handleGeneralResponse(new ResponseData(response, "/scans", scan.getTaskId()), callback));
    }

    @Override
    public void assignScan(long taskId, long wayPointId, long taskInventoryId, @NonNull String scanString, boolean isManual) {
        JsonObject body = new JsonObject();
        body.addProperty("scan_string", scanString);
        body.addProperty("manual", isManual);
        // A nested path of task, waypoint and task inventory, with the scan text and the manual
        // flag in the body.
        String path = "/tasks/" + taskId + "/way_points/" + wayPointId + "/task_inventories/" + taskInventoryId + "/assign_scan";
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    /**
     * Here scanString comes before taskInventoryId, whereas assignScan takes it after; mind the
     * order when calling.
     */
    @Override
    public void unload(long taskId, long wayPointId, @NonNull String scanString, long taskInventoryId) {
        JsonObject body = new JsonObject();
        body.addProperty("scan_string", scanString);
        String path = "/tasks/" + taskId + "/way_points/" + wayPointId + "/task_inventories/" + taskInventoryId + "/unload";
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    @NonNull
    @Override
    public LiveData<TakeOwnershipResult> takeOwnershipOnScan(@NonNull String scanString) {
        // Returns at once; the request runs on the network executor, and each of the three
        // branches below posts one result.
        MutableLiveData<TakeOwnershipResult> result = new MutableLiveData<>();
        executors.network().execute(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("scan_string", scanString);
            WrappedResponse response = connection.sendAPIPostRequest("/tasks/take_ownership", body, 0L);
            JSONObject json = handle(response, "/tasks/take_ownership", "task");
            // A body from handle means success; the Task is built from the body's "task" object
            // and that object's id.
            if (json != null) {
                JSONObject task = json.optJSONObject("task");
                result.postValue(new TakeOwnershipResult.Success(new Task(task.optLong("id"), task)));
            } else if (response.getException() != null) {
                result.postValue(new TakeOwnershipResult.Error(TakeOwnershipResult.ErrorCode.NETWORK, null));
            } else {
                result.postValue(new TakeOwnershipResult.Error(TakeOwnershipResult.ErrorCode.SERVER_ERROR, response.getReason()));
            }
        });
        return result;
    }

    // Breaks

    @Override
    public void startBreak(long breakId, double lat, double lng, long time, int type) {
        // Both break calls share sendBreak, so break 5 posts to "/breaks/5/start" when started and
        // to "/breaks/5/end" when ended.
        sendBreak(breakId, "start", lat, lng, time, type);
    }

    @Override
    public void endBreak(long breakId, double lat, double lng, long time, int type) {
        sendBreak(breakId, "end", lat, lng, time, type);
    }

    @Nullable
    @Override
    public List<Break> getBreaks() {
        // Returns null on failure; an answer without a "breaks" array gives an empty list, because
        // the loop checks for the array first.
        JSONObject json = handle(connection.sendAPIGetRequest("/breaks", 0L), "/breaks", "breaks");
        if (json == null) return null;
        List<Break> breaks = new ArrayList<>();
        JSONArray array = json.optJSONArray("breaks");
        for (int i = 0; array != null && i < array.length(); i++) breaks.add(new Break(array.optJSONObject(i)));
        return breaks;
    }

    private void sendBreak(long breakId, String action, double lat, double lng, long time, int type) {
        JsonObject body = new JsonObject();
        body.addProperty("lat", lat);
        body.addProperty("lng", lng);
        body.addProperty("time", time);
        body.addProperty("type", type);
        String path = "/breaks/" + breakId + "/" + action;
        // Queued with general(), so a break start or end gives the caller no result.
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    // Runs

    @Override
    public void getAvailableRuns(@NonNull AvailableRunsCallback callback) {
        // A blocking call. On failure the callback gets the status code and reason; otherwise Gson
        // turns the "runs" array into Run objects.
        WrappedResponse response = connection.sendAPIGetRequest("/runs/available", 0L);
        JSONObject json = handle(response, "/runs/available", "runs");
        if (json == null) {
            callback.onAvailableRunsFailure(response.getStatusCode(), response.getReason());
            return;
        }
        List<Run> runs = gson.fromJson(json.optJSONArray("runs").toString(), new TypeToken<List<Run>>() {}.getType());
        callback.onAvailableRunsSuccess(runs);
    }

    @Override
    public void chooseRun(long runId, @NonNull ResultCallback<AcceptRunResult> callback) {
        String path = "/runs/" + runId + "/choose";
        // Posts an empty object. Any body from handle counts as success, which carries no data; a
        // failure passes the status code and reason on.
        WrappedResponse response = connection.sendAPIPostRequest(path, new JsonObject(), 0L);
        JSONObject json = handle(response, path, null);
        callback.onResult(json != null ? AcceptRunResult.Success.INSTANCE
                : new AcceptRunResult.Error(response.getStatusCode(), response.getReason()));
    }

    // Configuration

    @Nullable
    @Override
    public JSONObject getConfiguration() {
        WrappedResponse response = connection.sendAPIGetRequest("/configuration", 0L);
        JSONObject json = handle(response, "/configuration", "configuration");
        // Returns only the inner "configuration" object; null on failure or when the answer lacks
        // that object.
        return json == null ? null : json.optJSONObject("configuration");
    }

    // Long-process requests

    /** The state of the long-process requests with these ids (a "long_process" array), or null when unanswered. */
    @Nullable
    public JSONObject getAlraVioRequests(@NonNull Collection<?> ids) {
        // The ids are comma-joined, so [10, 11] gives "/long_process?ids=10,11". The response's
        // own success flag decides without handle, so base never sees this response.
        WrappedResponse response = connection.sendAPIGetRequest("/long_process?ids=" + TextUtils.join(",", ids), 0L);
        return response.success() ? response.getJsonContent() : null;
    }

    // Estimated arrival

    @Nullable
    @Override
    public DistanceMatrix calcETAToDestination(double srcLat, double srcLng, double destLat, double destLng) {
        // The coordinates are written with Java's double formatting, so 32.1 stays "32.1"; handle
        // gets the bare "/eta" path, without the query.
        String path = "/eta?src_lat=" + srcLat + "&src_lng=" + srcLng + "&dest_lat=" + destLat + "&dest_lng=" + destLng;
        WrappedResponse response = connection.sendAPIGetRequest(path, 0L);
        JSONObject json = handle(response, "/eta", null);
        // The DistanceMatrix is built from the whole response body.
        return json == null ? null : new DistanceMatrix(json);
    }

    @Override
    public void sendETAToHome(long durationSeconds, long distanceMeters, @Nullable String distanceMatrixJson,
                              boolean isLastUpdate, @NonNull ResponseCallback callback) {
        // A blocking call, unlike most posts here; base gets the caller's callback to report the
        // outcome.
        JsonObject body = new JsonObject();
        body.addProperty("duration", durationSeconds);
        body.addProperty("distance", distanceMeters);
        body.addProperty("last_update", isLastUpdate);
        // The distance matrix is sent as a JSON string property, not as a nested object, and only
        // when it is present.
        if (distanceMatrixJson != null) body.addProperty("distance_matrix", distanceMatrixJson);
        WrappedResponse response = connection.sendAPIPostRequest("/user/eta_to_home", body, 0L);
        base.handleGeneralResponse(new ResponseData(response, "/user/eta_to_home", null), callback);
    }

    // Floating inventory

    @Override
    public void assignScan(@NonNull ScanRequestData data, @NonNull ResultCallback<FloatingInventoryScanResult> callback) {
        // An assignScan overload for floating inventory, separate from the waypoint scan version.
        // Both inventory assignments go through floatingInventoryRequest.
        floatingInventoryRequest("/floating_inventories/assign_scan", gson.toJsonTree(data).getAsJsonObject(), callback);
    }

    @Override
    public void assignItem(long itemId, @NonNull String serial, @NonNull ResultCallback<FloatingInventoryScanResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("serial", serial);
        floatingInventoryRequest("/floating_inventories/" + itemId + "/assign", body, callback);
    }

    private void floatingInventoryRequest(String path, JsonObject body, ResultCallback<FloatingInventoryScanResult> callback) {
        WrappedResponse response = connection.sendAPIPostRequest(path, body, 0L);
        // A blocking call with "item" as the expected key.
        JSONObject json = handle(response, path, "item");
        if (json == null) {
            // A failure is NETWORK_ERROR when the response carries an exception and SERVER_ERROR
            // otherwise.
            callback.onResult(new FloatingInventoryScanResult.Error(response.getException() != null
                    ? FloatingInventoryScanResult.ErrorCode.NETWORK_ERROR : FloatingInventoryScanResult.ErrorCode.SERVER_ERROR));
        } else {
            // Success wraps the body's "item" object in the ItemAssigned result.
            callback.onResult(new FloatingInventoryScanResult.ItemAssigned(new FloatingInventoryItem(json.optJSONObject("item"))));
        }
    }

    @Override
    public void unAssignScan(long itemId, @NonNull ScanRequestData data) {
        String path = "/floating_inventories/" + itemId + "/unassign";
        // Unassign and missing are both queued with general(), so neither reports back to the
        // caller.
        connection.sendAPIPostRequestByQueue(path, gson.toJsonTree(data).getAsJsonObject(), 0L, general(path));
    }

    @Override
    public void reportMissing(long itemId) {
        String path = "/floating_inventories/" + itemId + "/missing";
        connection.sendAPIPostRequestByQueue(path, new JsonObject(), 0L, general(path));
    }

    // Vehicles

    @Nullable
    @Override
    public List<Vehicle> getVehicles() {
        WrappedResponse response = connection.sendAPIGetRequest("/vehicles", 0L);
        JSONObject json = handle(response, "/vehicles", "vehicles");
        if (json == null) return null;
        // Returns null on failure; otherwise Gson maps the "vehicles" array to Vehicle objects.
        return gson.fromJson(json.optJSONArray("vehicles").toString(), new TypeToken<List<Vehicle>>() {}.getType());
    }

    @Override
    public boolean updateVehicle(long vehicleId) {
        String path = "/vehicles/" + vehicleId + "/assign";
        // PUTs an empty object; true only when handle returned a body.
        return handle(connection.sendAPIPutRequest(path, new JsonObject(), 0L), path, null) != null;
    }

    // Analytics

    @Override
    public void reportBeaconAlertToAnalyticsApi(int type, String beaconId, boolean isInHome, boolean isNearHome,
                                                @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHomeInMeters) {
        // Both beacon reports build the same body through sendBeaconAlert and differ only in the
        // path.
        sendBeaconAlert("/analytics/beacons", type, beaconId, isInHome, isNearHome, distance, location, distanceToHomeInMeters);
    }

    @Override
    public void reportBeaconAlertToBeaconsApi(int type, String beaconId, boolean isInHome, boolean isNearHome,
                                              @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHomeInMeters) {
        sendBeaconAlert("/beacons/alerts", type, beaconId, isInHome, isNearHome, distance, location, distanceToHomeInMeters);
    }

    private void sendBeaconAlert(String path, int type, String beaconId, boolean isInHome, boolean isNearHome,
                                 @Nullable Double distance, @Nullable Location location, @Nullable Float distanceToHome) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("beacon_id", beaconId);
        body.addProperty("in_home", isInHome);
        body.addProperty("near_home", isNearHome);
        // addProperty with a null Number sets the key to JSON null, so distance and
        // distance_to_home are present even when unknown.
        body.addProperty("distance", distance);
        body.addProperty("distance_to_home", distanceToHome);
        // Without a location, the lat, lng and accuracy keys are left out entirely.
        if (location != null) {
            body.addProperty("lat", location.getLatitude());
            body.addProperty("lng", location.getLongitude());
            body.addProperty("accuracy", location.getAccuracy());
        }
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    @Override
    public void reportRegionDetection(@NonNull List<?> stepsData, @NonNull SmartAlertData smartAlertData) {
        JsonObject body = new JsonObject();
        // Both parts are Gson trees of the given objects, placed under "steps" and "alert".
        body.add("steps", gson.toJsonTree(stepsData));
        body.add("alert", gson.toJsonTree(smartAlertData));
        connection.sendAPIPostRequestByQueue("/analytics/region_detection", body, 0L, general("/analytics/region_detection"));
    }

    // Task actions

    private JsonObject reasonBody(long reasonId, @Nullable String reason, @Nullable String otherText) {
        // The shared cancel body; a null reason or other text becomes a JSON null rather than a
        // missing key.
        JsonObject body = new JsonObject();
        body.addProperty("reason_id", reasonId);
        body.addProperty("reason", reason);
        body.addProperty("other_text", otherText);
        return body;
    }

    @NonNull
    @Override
    public WrappedResponse acceptTask(long taskId) {
        // The blocking task actions (accept, cancel, create, group, ungroup, extras, finish)
        // return the raw response for the caller to check. Start, reject and decline are queued
        // and give no result.
        return connection.sendAPIPostRequest("/tasks/" + taskId + "/accept", new JsonObject(), 0L);
    }

    @Override
    public void startTask(long taskId, int activationType) {
        JsonObject body = new JsonObject();
        body.addProperty("activation_type", activationType);
        // Base's common fields are added on top of activation_type before the request is queued.
        base.addCommonParams(body);
        String path = "/tasks/" + taskId + "/start";
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    @NonNull
    @Override
    public WrappedResponse cancelTask(long taskId, long reasonId, @Nullable String reason, @Nullable String otherText) {
        // The reason id, the reason and the other text come from reasonBody.
        return connection.sendAPIPostRequest("/tasks/" + taskId + "/cancel", reasonBody(reasonId, reason, otherText), 0L);
    }

    @Override
    public void rejectTask(long taskId) {
        String path = "/tasks/" + taskId + "/reject";
        connection.sendAPIPostRequestByQueue(path, new JsonObject(), 0L, general(path));
    }

    @Override
    public void declineTask(long taskId) {
        String path = "/tasks/" + taskId + "/decline";
        connection.sendAPIPostRequestByQueue(path, new JsonObject(), 0L, general(path));
    }

    @NonNull
    @Override
    public WrappedResponse createTask(@NonNull JsonObject task) {
        return connection.sendAPIPostRequest("/tasks", task, 0L);
    }

    @NonNull
    @Override
    public WrappedResponse createGroupTask(@NonNull JsonObject groupTask) {
        return connection.sendAPIPostRequest("/tasks/group", groupTask, 0L);
    }

    @NonNull
    @Override
    public WrappedResponse unGroupTask(long groupTaskId) {
        return connection.sendAPIPostRequest("/tasks/" + groupTaskId + "/ungroup", new JsonObject(), 0L);
    }

    @NonNull
    @Override
    public WrappedResponse updateTaskExtras(long taskId, @NonNull JSONObject extras) {
        JsonObject body = new JsonObject();
        // The org.json extras become a Gson tree by reparsing their text, so {"gate":"3"} goes out
        // as {"extras":{"gate":"3"}}.
        body.add("extras", com.google.gson.JsonParser.parseString(extras.toString()));
        return connection.sendAPIPutRequest("/tasks/" + taskId + "/extras", body, 0L);
    }

    @NonNull
    @Override
    public WrappedResponse finishTask(long taskId) {
        return connection.sendAPIPostRequest("/tasks/" + taskId + "/finish", new JsonObject(), 0L);
    }

    // Waypoints and task inventory (WayPointApiManager)

    @Override
    public void submitForm(long taskId, long waypointId, long taskInventoryId, long actionId, long formId, @Nullable String formGroupUUID,
                           @Nullable String flowUUID, @NonNull JSONObject form, @Nullable ResponseCallback callback) {
        // The waypoint, form, inventory and masked-phone calls all forward unchanged to
        // wayPointApi.
        wayPointApi.submitForm(taskId, waypointId, taskInventoryId, actionId, formId, formGroupUUID, flowUUID, form, callback);
    }

    @Override
    public void updateWayPoint(@NonNull evlaria.models.WayPointUpdatedDataFromApp data) {
        wayPointApi.updateWayPoint(data);
    }

    @Override
    public void updateAnswersFlow(@NonNull evlaria.actions.ActionData actionData) {
        wayPointApi.updateAnswersFlow(actionData);
    }

    @Override
    public void massCheckIn(@NonNull long[] wayPointIds) {
        wayPointApi.massCheckIn(wayPointIds);
    }

    @Override
    public void finishPickup(@NonNull Collection<Long> wayPointIds, @Nullable Collection<evlaria.models.InventoryItem> inventories) {
        wayPointApi.finishPickup(wayPointIds, inventories);
    }

    @Override
    public void missedWayPoints(@NonNull long... wayPointIds) {
        wayPointApi.missedWayPoints(wayPointIds);
    }

    @Override
    public void checkIn(long taskId, long wayPointId, int activationType, @Nullable JsonObject body) {
        wayPointApi.checkIn(taskId, wayPointId, activationType, body);
    }

    @Override
    public void checkout(long taskId, long wayPointId, int activationType) {
        wayPointApi.checkout(taskId, wayPointId, activationType);
    }

    @Nullable
    @Override
    public JSONObject updateEta(long wayPointId, long eta) {
        return wayPointApi.updateEta(wayPointId, eta);
    }

    @Nullable
    @Override
    public String getMaskedPhoneNumber(long taskId, long wayPointId) {
        return wayPointApi.getMaskedPhoneNumber(taskId, wayPointId);
    }

    @Override
    public void createInventory(@NonNull evlaria.models.InventoryItem inventoryItem, @NonNull ResultCallback<evlaria.models.InventoryItem> callback) {
        wayPointApi.createInventory(inventoryItem, callback);
    }

    @Override
    public void updateInventoryQuantities(@NonNull evlaria.models.Inventory inventoryItem) {
        wayPointApi.updateInventoryQuantities(inventoryItem);
    }

    @Override
    public void updateInventoryQuantities(long wayPointId, @NonNull Collection<? extends evlaria.models.Inventory> inventoryItems, @Nullable String comment) {
        wayPointApi.updateInventoryQuantities(wayPointId, inventoryItems, comment);
    }

    @Override
    public void updateRejectedInventories(long reasonId, @NonNull String reasonText, @NonNull Collection<? extends evlaria.models.Inventory> inventoryItems) {
        wayPointApi.updateRejectedInventories(reasonId, reasonText, inventoryItems);
    }

    @Override
    public void updateInventoryDetails(@NonNull evlaria.models.InventoryBuilder inventory) {
        wayPointApi.updateInventoryDetails(inventory);
    }

    // Location

    /** Sends one location of the driver; true when the server took it. */
    public boolean updateLocation(double lat, double lng, float accuracy, long time, int battery, @NonNull String osVersion) {
        JsonObject body = new JsonObject();
        body.addProperty("lat", lat);
        body.addProperty("lng", lng);
        body.addProperty("accuracy", accuracy);
        body.addProperty("time", time);
        body.addProperty("battery", battery);
        body.addProperty("os_version", osVersion);
        // A blocking call; true only when handle returned a body, so any failure gives false.
        return handle(connection.sendAPIPostRequest("/user/location", body, 0L), "/user/location", null) != null;
    }

    /** Whether the device's GPS is on; true when the server took it. */
    public boolean updateGpsConfiguration(boolean gpsEnabled) {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("gps", gpsEnabled);
        JsonObject body = new JsonObject();
        body.add("configuration", configuration);
        // The flag is nested, as in {"configuration":{"gps":true}}.
        return handle(connection.sendAPIPostRequest("/user/update_mobile_configuration", body, 0L),
                "/user/update_mobile_configuration", null) != null;
    }

    /** The driver's new activity (a DetectedActivity type). */
    @Nullable
    public JSONObject reportActivityChange(int activityType) {
        JsonObject body = new JsonObject();
        body.addProperty("activity", activityType);
        // Returns the response body, or null on failure.
        return handle(connection.sendAPIPostRequest("/user/activity", body, 0L), "/user/activity", null);
    }

    /** The way of moving the driver chose. */
    @Nullable
    public JSONObject reportTransportType(@NonNull evlaria.models.enums.TransportType transportType) {
        JsonObject body = new JsonObject();
        // The enum constant's name is sent lower-cased.
        body.addProperty("transport_type", transportType.name().toLowerCase());
        return handle(connection.sendAPIPostRequest("/user/transport_type", body, 0L), "/user/transport_type", null);
    }

    // Delivery blocks (DeliveryBlocksApiManager), emergency and logs (UserApiManager)

    @Override
    public JSONObject getDeliveryBlocks() {
        // The delivery-block calls forward to deliveryBlocksApi; the SOS, logs and
        // last-logs-requested calls forward to userApi.
        return deliveryBlocksApi.getDeliveryBlocks();
    }

    @Override
    public JSONObject assignToDeliveryBlock(long deliveryBlockId) {
        return deliveryBlocksApi.assignToDeliveryBlock(deliveryBlockId);
    }

    @Override
    public JSONObject unassignToDeliveryBlock(long deliveryBlockId) {
        return deliveryBlocksApi.unassignToDeliveryBlock(deliveryBlockId);
    }

    @Override
    public JSONObject reportAnalyticsDeliveryBlocksInvite(long displayedInAppAt, boolean didShow) {
        return deliveryBlocksApi.reportAnalyticsDeliveryBlocksInvite(displayedInAppAt, didShow);
    }

    @Override
    public boolean rapidSOS(@Nullable evlaria.connection.http.models.RapidSOSParams params) {
        return userApi.rapidSOS(params);
    }

    @Override
    public boolean sendLogs(@NonNull byte[] compressed) {
        return userApi.sendLogs(compressed);
    }

    @Nullable
    @Override
    public evlaria.logging.report.LastLogRequestedAtResponse getLastLogsRequestedAt() {
        return userApi.getLastLogsRequestedAt();
    }

    // Customers, comments, silent geofence events, parking, push

    /** The merchant's customer, or null. */
    @Nullable
    public JSONObject getCustomer(long customerId) {
        // The id goes both into the request path and into the path handle reports, and the answer
        // is expected under "customer".
        return handle(connection.sendAPIGetRequest("/customers/" + customerId, 0L), "/customers/" + customerId, "customer");
    }

    /** The driver's comment on a waypoint's address. */
    public void commentAddress(long taskId, long wayPointId, @Nullable String comment) {
        JsonObject body = new JsonObject();
        // A null comment is sent as a JSON null; queued with no result for the caller.
        body.addProperty("comment", comment);
        String path = "/tasks/" + taskId + "/way_points/" + wayPointId + "/address_comment";
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    /** What a geofence saw without the driver acting: "start", "checkin" or "checkout". */
    public void reportSilentEvent(long taskId, long wayPointId, @NonNull String event) {
        JsonObject body = new JsonObject();
        // A waypoint id of 0 leaves way_point_id out. Task 9 with the event "checkin" posts to
        // "/tasks/9/silent_checkin".
        if (wayPointId != 0) body.addProperty("way_point_id", wayPointId);
        base.addCommonParams(body);
        String path = "/tasks/" + taskId + "/silent_" + event;
        connection.sendAPIPostRequestByQueue(path, body, 0L, general(path));
    }

    @Nullable
    public JSONObject startParking(@NonNull evlaria.location.parking_detection.ParkingDetectorData data) {
        // Start and stop send the same body through sendParking; only the path differs.
        return sendParking("/user/parking/start", data);
    }

    @Nullable
    public JSONObject stopParking(@NonNull evlaria.location.parking_detection.ParkingDetectorData data) {
        return sendParking("/user/parking/stop", data);
    }

    @Nullable
    private JSONObject sendParking(@NonNull String path, @NonNull evlaria.location.parking_detection.ParkingDetectorData data) {
        JsonObject body = new JsonObject();
        body.addProperty("activity_type", data.currentActivityType);
        body.addProperty("activity_confidence", data.currentActivityConfidence);
        body.addProperty("charger_connected", data.chargerConnected);
        body.addProperty("state_started_ts", data.currentStateStartedTs);
        // The closest waypoint is sent only when its id is non-zero; base then adds its common
        // fields.
        if (data.closestWaypointId != 0) body.addProperty("way_point_id", data.closestWaypointId);
        base.addCommonParams(body);
        // A blocking call; returns the response body, or null on failure.
        return handle(connection.sendAPIPostRequest(path, body, 0L), path, null);
    }

    /** Registers the device's push token for the user. */
    public void registerToPushService(@NonNull String token, @NonNull String bundleId, long userId,
                                      @Nullable ResponseCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("push_token", token);
        body.addProperty("bundle_id", bundleId);
        body.addProperty("user_id", userId);
        body.addProperty("device_id", deviceIdGenerator.getDeviceId());
        // A blocking call; the outcome reaches the caller only through the callback handed to
        // base.
        base.handleGeneralResponse(new ResponseData(connection.sendAPIPostRequest("/user/push_token", body, 0L),
                "/user/push_token", null), callback);
    }

    // Analytics events and task history

    @Override
    public void reportTaskEvent(@NonNull evlaria.analytics.TaskEvent event) {
        // The event builds its own body, which is queued with no result for the caller.
        JsonObject body = event.toJson();
        connection.sendAPIPostRequestByQueue("/analytics/task_events", body, 0L, general("/analytics/task_events"));
    }

    @Override
    public void reportTaskBroadcast(@NonNull evlaria.analytics.task_broadcast.TaskBroadcastEvent event) {
        // Gson's tree of the event is the body.
        JsonObject body = gson.toJsonTree(event).getAsJsonObject();
        connection.sendAPIPostRequestByQueue("/analytics/task_broadcast", body, 0L, general("/analytics/task_broadcast"));
    }

    @Nullable
    @Override
    public List<Task> getTasksHistory(@Nullable Long shiftId, int page) {
        // The path and parameter names come from TasksHistoryApi's constants. The shift parameter
        // follows the page only when shiftId is non-null.
        String path = evlaria.history.TasksHistoryApi.TASKS_PAGE_API_PATH + "?" + evlaria.history.TasksHistoryApi.PARAMETER_PAGE + "=" + page
                + (shiftId == null ? "" : "&" + evlaria.history.TasksHistoryApi.PARAMETER_SHIFT_ID + "=" + shiftId);
        JSONObject json = handle(connection.sendAPIGetRequest(path, 0L), path, "tasks");
        // Returns null on failure; otherwise OpenTasksResult parses the "tasks" array.
        return json == null ? null : evlaria.tasks.OpenTasksResult.parseTasksArray(json.optJSONArray("tasks"));
    }

    /** The address at a place, or null. */
    @Nullable
    public String reverseGeocode(double lat, double lng) {
        String path = "/geocode/reverse?lat=" + lat + "&lng=" + lng;
        JSONObject json = handle(connection.sendAPIGetRequest(path, 0L), path, "address");
        // When the body lacks "address", optString gives an empty string, not null.
        return json == null ? null : json.optString("address");
    }

    /** One of the driver's parking and idle events. */
    @Override
    public void reportLocationEvent(@NonNull evlaria.analytics.events.LocationEvent event) {
        JsonObject body = new JsonObject();
        // The single event is wrapped in a one-element list, so the body has the same "events"
        // array shape as the beacon events report.
        body.add("events", gson.toJsonTree(java.util.Collections.singletonList(event)));
        connection.sendAPIPostRequestByQueue("/analytics/location_events", body, 0L, general("/analytics/location_events"));
    }

    @Override
    public void reportBeaconEventsToAnalyticsApi(@NonNull evlaria.location.beacon.BeaconEvent... events) {
        JsonObject body = new JsonObject();
        // The varargs array becomes a JSON array; with no events, an empty array is still posted.
        body.add("events", gson.toJsonTree(events));
        connection.sendAPIPostRequestByQueue("/analytics/beacon_events", body, 0L, general("/analytics/beacon_events"));
    }

    // Home, traffic and device state (UserApiManager), deposits, driver actions, events counter

    @Override
    public boolean updateBluetoothState(boolean enable, evlaria.models.BluetoothTrigger trigger) {
        // The Bluetooth, home, traffic and device-configuration calls forward to userApi, the
        // deposit calls to depositsApi, and the driver-action flows to driverActionApi.
        return userApi.updateBluetoothState(enable, trigger);
    }

    @Override
    public void gotHome(@NonNull GotHomeReportModel report, String imei, long triggeredAtMillis, long arrivalAtTriggeredInMillis) {
        userApi.gotHome(report, imei, triggeredAtMillis, arrivalAtTriggeredInMillis);
    }

    @Override
    public void leftHome(String imei, long triggeredAtMillis, long arrivalAtTriggeredInMillis, @Nullable String selectedTransportationType) {
        userApi.leftHome(imei, triggeredAtMillis, arrivalAtTriggeredInMillis, selectedTransportationType);
    }

    @Override
    public JSONObject trafficDetected(int trafficType) {
        return userApi.trafficDetected(trafficType);
    }

    @Override
    public JSONObject outOfTraffic() {
        return userApi.outOfTraffic();
    }

    @Override
    public boolean reportDeviceConfiguration(evlaria.device.DeviceConfiguration configuration) {
        return userApi.reportDeviceConfiguration(configuration);
    }

    @Nullable
    @Override
    public org.json.JSONArray fetchOpenDeposits() {
        return depositsApi.fetchOpenDeposits();
    }

    @Nullable
    @Override
    public org.json.JSONArray fetchDoneDeposits() {
        return depositsApi.fetchDoneDeposits();
    }

    @Nullable
    @Override
    public JSONObject fetchNextDepositAmounts() {
        return depositsApi.fetchNextDepositAmounts();
    }

    @Override
    public void submitDeposit(long depositId, float totalDeposit, @NonNull List<Long> taskIds, @Nullable byte[] slipImage,
                              @NonNull ResponseCallback callback) {
        depositsApi.submitDeposit(depositId, totalDeposit, taskIds, slipImage, callback);
    }

    @Override
    public void submitQuestionResultsOnDriverActionFlow(long resourceId, @NonNull List<evlaria.models.QuestionResult> questionResults,
                                                        @NonNull evlaria.models.enums.DriverActionRule rule) {
        driverActionApi.submitQuestionResultsOnDriverActionFlow(resourceId, questionResults, rule);
    }

    @Override
    public void submitFormOnDriverActionFlow(long resourceId, @NonNull java.util.Map<String, Object> data, @Nullable String formGroupUuid,
                                             long actionId, @NonNull evlaria.models.enums.DriverActionRule rule, @Nullable ResponseCallback callback) {
        driverActionApi.submitFormOnDriverActionFlow(resourceId, data, formGroupUuid, actionId, rule, callback);
    }

    @Override
    public void uploadImageOnDriverActionFlow(long resourceId, @NonNull byte[] imageByteArray, String apiKey, long actionId,
                                              @NonNull evlaria.models.enums.DriverActionRule rule) {
        driverActionApi.uploadImageOnDriverActionFlow(resourceId, imageByteArray, apiKey, actionId, rule);
    }

    @Override
    public void uploadSignatureOnDriverActionFlow(long resourceId, @NonNull byte[] imageByteArray, String apiKey, long actionId,
                                                  @NonNull evlaria.models.enums.DriverActionRule rule) {
        driverActionApi.uploadSignatureOnDriverActionFlow(resourceId, imageByteArray, apiKey, actionId, rule);
    }

    @Override
    public void reportEventsCount(long socketEventsCount, long socketEventsPayload, long socketEventsStartedTime, long socketEventsEndedTime) {
        // The start and end times are sent under the names started_at and ended_at.
        JsonObject body = new JsonObject();
        body.addProperty("socket_events_count", socketEventsCount);
        body.addProperty("socket_events_payload", socketEventsPayload);
        body.addProperty("started_at", socketEventsStartedTime);
        body.addProperty("ended_at", socketEventsEndedTime);
        connection.sendAPIPostRequestByQueue("/user/events_count", body, 0L, general("/user/events_count"));
    }

    /** Asks the server for the best order of the driver's tasks from where the driver is. */
    @NonNull
    public evlaria.routeoptimization.RouteOptimizationResult optimizeRoute(@Nullable android.location.Location location) {
        JsonObject body = new JsonObject();
        // Without a location, the body is an empty object.
        if (location != null) {
            body.addProperty("lat", location.getLatitude());
            body.addProperty("lng", location.getLongitude());
        }
        JSONObject json = handle(connection.sendAPIPostRequest("/route_optimization", body, 0L), "/route_optimization", null);
        // fromJson receives null when handle reports a failure.
        return evlaria.routeoptimization.RouteOptimizationResult.fromJson(json);
    }
}
