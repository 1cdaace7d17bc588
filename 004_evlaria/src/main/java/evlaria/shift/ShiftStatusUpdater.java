/*
 * Owns the driver's current shift and the shift requests to the server. The current shift sits in
 * a memory field, mirrored by its id in key-value storage and by rows in the shift storage;
 * getShift reads these in that order and applyShift writes them. A start checks local
 * preconditions, sends a queued POST and, once approved, applies the shift and starts the
 * foreground service. An end sends a queued DELETE and keeps a persisted waiting flag. Status
 * reads go through ShiftsFetcher, whose results come back through parseAndSetShiftResult.
 */
package evlaria.shift;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.shift.EndShiftResponseHandler;
import app.shift.ShiftStatusMainThreadCallback;
import app.shift.StartShiftResponseHandler;
import evlaria.SDKExecutors;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.enums.DriverActionRule;
import evlaria.providers.ConfigProvider;
import evlaria.services.controllers.ForegroundServiceManager;
import evlaria.storage.kvs.KeyValueStorage;

/**
 * Keeps the driver's shift: starts and ends it with the server, follows the server's shift state
 * and runs the shift foreground service while the shift is on.
 */
public class ShiftStatusUpdater implements ShiftStatusProvider {
    public static final String TAG = "ShiftStatusUpdater";
    static final String SHIFT_PATH = "/shift";
    /**
     * Stores the current shift id in key-value storage; 0 means no shift.
     */
    static final String KEY_CURRENT_SHIFT_ID = "current_shift_id";
    static final String KEY_START_SHIFT_MODE = "start_shift_mode";
    static final String KEY_WAITING_FOR_END_SHIFT = "waiting_for_end_shift";
    /** The server refused because a shift is open already, here or on another device. */
    static final int RESULT_CODE_ONGOING_ALREADY_EXISTS = 1;
    /**
     * Like code 1, this lets the caller retry with force_new_shift.
     */
    static final int RESULT_CODE_ANOTHER_DEVICE = 2;

    @NonNull
    public final ApiManager api;
    @NonNull
    public final ShiftStorage shiftStorage;
    @NonNull
    public final KeyValueStorage storage;
    @NonNull
    public final String deviceId;
    @NonNull
    public final ForegroundServiceManager foregroundServiceManager;
    @NonNull
    public final LastLocationProvider lastLocationProvider;
    @NonNull
    public final SDKExecutors executors;
    @NonNull
    public final ShiftPreconditionsChecker preconditionsChecker;
    /**
     * Built with this during field setup. The ShiftsFetcher constructor only keeps the reference,
     * so no updater field is read before the constructor ends.
     */
    @NonNull
    public final ShiftsFetcher shiftsFetcher = new ShiftsFetcher(this);
    /**
     * Set when a start request is sent. It is volatile so that reads from other threads see the
     * write, and it feeds hasPendingRequestsStartEndShift.
     */
    public volatile boolean waitingForStartShiftResponse;
    /**
     * Memory cache of the current shift; it stays null until a stored shift is loaded or one is
     * applied.
     */
    @Nullable
    private Shift shift;

    public ShiftStatusUpdater(@NonNull ApiManager api, @NonNull ShiftStorage shiftStorage,
                              @NonNull KeyValueStorage storage, @NonNull ConfigProvider configProvider,
                              @NonNull String deviceId, @NonNull ForegroundServiceManager foregroundServiceManager,
                              @NonNull LastLocationProvider lastLocationProvider, @NonNull SDKExecutors executors) {
        this.api = api;
        this.shiftStorage = shiftStorage;
        this.storage = storage;
        this.deviceId = deviceId;
        this.foregroundServiceManager = foregroundServiceManager;
        this.lastLocationProvider = lastLocationProvider;
        this.executors = executors;
        this.preconditionsChecker = new ShiftAssignmentsPreconditionsChecker(configProvider);
    }

    // state

    @NonNull
    public synchronized Shift getShift() {
        // Lookup order is memory, then the stored id, then the database row. A stored id of 0
        // returns NONE without a database read. NONE is not cached, so later calls try storage
        // again.
        if (shift != null) {
            return shift;
        }
        long shiftId = storage.getLong(KEY_CURRENT_SHIFT_ID);
        Shift stored = shiftId == 0 ? null : shiftStorage.getShiftById(shiftId);
        if (stored != null) {
            shift = stored;
            return stored;
        }
        return Shift.NONE;
    }

    public boolean isOnShift() {
        return getShift().isOn();
    }

    public synchronized void applyShift(@NonNull Shift shift) {
        this.shift = shift;
        // The id is saved at once, so a later getShift finds the shift again. For NONE it saves 0,
        // and no database row is written.
        storage.save(KEY_CURRENT_SHIFT_ID, shift.getId());
        if (shift.getId() != 0) {
            executors.disk().execute(() -> shiftStorage.updateShift(shift));
        }
    }

    @Override
    public long getShiftIdByRule(@NonNull DriverActionRule rule) {
        // Actions due before a shift starts belong to no shift, so they get 0 even while a shift
        // is on.
        return rule == DriverActionRule.BEFORE_START_SHIFT ? 0L : getShift().getId();
    }

    public boolean isWaitingForEndShiftResponse() {
        // The flag lives in key-value storage, not memory, so it outlasts the object. It defaults
        // to false when never saved.
        return storage.getBoolean(KEY_WAITING_FOR_END_SHIFT, false);
    }

    public void stopWaitingForEndShiftResponse() {
        storage.save(KEY_WAITING_FOR_END_SHIFT, false);
    }

    public boolean hasPendingRequestsStartEndShift() {
        return waitingForStartShiftResponse || isWaitingForEndShiftResponse();
    }

    // start

    public void startShiftAndWaitForApproval(boolean forceNewShift, @NonNull StartShiftCallback callback) {
        // A refused start sends nothing and sets no waiting flag. A result of 8 reaches the caller
        // as onShiftStartFailed(8) on the main thread.
        int preconditions = preconditionsChecker.checkStartShiftPreconditions();
        if (preconditions != ShiftPreconditionsChecker.PRECONDITIONS_MET) {
            BringgLog.info(LogTag.START_SHIFT, "shift start refused locally, preconditions result=" + preconditions);
            executors.mainThread().execute(() -> callback.onShiftStartFailed(preconditions));
            return;
        }
        BringgLog.debug(TAG, "waiting for start shift response");
        waitingForStartShiftResponse = true;
        storage.save(KEY_START_SHIFT_MODE, true);
        // The body carries device_id, the last known lat/lng when there is one, and
        // force_new_shift.
        JsonObject body = shiftRequestBody(lastLocationProvider.getLastLocation());
        body.addProperty("force_new_shift", forceNewShift);
        StartShiftResponseHandler handler = new StartShiftResponseHandler(this, callback);
        // Through the request queue, behind the shift status requests already queued (login's), and
        // handled on the main thread after their answers, which are dropped there while the start is
        // pending; otherwise their older "off" would end the started shift.
        api.connection.sendAPIPostRequestByQueue(SHIFT_PATH, body, 0L,
                response -> executors.mainThread().execute(() -> dispatch(response, handler)));
    }

    /**
     * Starts without a caller. Each outcome is only logged, and the option to force a new shift is
     * treated as a plain failure.
     */
    public void startShiftAndNotifyServer(boolean forceNewShift) {
        startShiftAndWaitForApproval(forceNewShift, new StartShiftCallback() {
            @Override
            public void onShiftStarted() {
                BringgLog.info(LogTag.START_SHIFT, "shift started, shift=" + getShift());
            }

            @Override
            public void onShiftStartFailedWithOptionToForceNewShift(boolean forceNewShift, int errorCode) {
                onShiftStartFailed(errorCode);
            }

            @Override
            public void onShiftStartFailed(int errorCode) {
                BringgLog.error(LogTag.START_SHIFT, "shift start failed, errorCode=" + errorCode);
            }
        });
    }

    public void handleStartShiftResponse(@NonNull JSONObject response, @NonNull StartShiftCallback callback) {
        // parseAndSetShiftResult gives NONE when the answer has no shift. That case, or a shift
        // that is already ended, is reported as error -1, which goes to onShiftStartFailed.
        Shift started = parseAndSetShiftResult(response);
        if (!started.isOn()) {
            handleStartShiftError(-1, callback);
            return;
        }
        applyShift(started);
        BringgLog.info(LogTag.START_SHIFT, "shift start approved, shift=" + started);
        startShiftStateLogic();
        // The callback runs after the shift is applied and the service is started, so getShift
        // inside it returns the new shift.
        executors.mainThread().execute(callback::onShiftStarted);
    }

    public void handleStartShiftError(int errorCode, @NonNull StartShiftCallback callback) {
        BringgLog.error(LogTag.START_SHIFT, "shift start refused, errorCode=" + errorCode);
        executors.mainThread().execute(() -> {
            // Codes 1 and 2 mean an open shift already exists; the caller gets forceNewShift true
            // so it can replace that shift.
            if (errorCode == RESULT_CODE_ONGOING_ALREADY_EXISTS || errorCode == RESULT_CODE_ANOTHER_DEVICE) {
                callback.onShiftStartFailedWithOptionToForceNewShift(true, errorCode);
            } else {
                callback.onShiftStartFailed(errorCode);
            }
        });
    }

    public void startShiftFromRemote(long shiftId) {
        BringgLog.info(LogTag.START_SHIFT, "shift started from remote, shiftId=" + shiftId);
        // The server's start time and task count are not known here, so the start is set to now
        // and the task count to 0.
        applyShift(new Shift(shiftId, System.currentTimeMillis(), 0, 0));
        startShiftStateLogic();
    }

    /** Starts the shift foreground service; the SDK starts its shift logic once it runs. */
    public void startShiftStateLogic() {
        foregroundServiceManager.startShiftService();
    }

    public void stopShiftService() {
        foregroundServiceManager.stopShiftService();
    }

    /**
     * Sent right away on the network executor, past the request queue. The parsed shift goes only
     * to the database, not into the current shift, and is NONE when the answer has none.
     */
    public void requestCreatePendingShift(boolean forceNewShift, @NonNull CreatePendingShiftCallback callback) {
        JsonObject body = shiftRequestBody(lastLocationProvider.getLastLocation());
        body.addProperty("force_new_shift", forceNewShift);
        executors.network().execute(() -> {
            WrappedResponse response = api.connection.sendAPIPostRequest(SHIFT_PATH + "/pending", body, 0L);
            if (isSuccess(response)) {
                Shift pending = parseAndSetShiftResult(response.getJsonContent());
                executors.mainThread().execute(() -> callback.onPendingShiftCreated(pending));
            } else {
                executors.mainThread().execute(() -> callback.onPendingShiftFailed(response.getResponseCode()));
            }
        });
    }

    // end

    public void endShift(@NonNull EndShiftCallback callback, @Nullable Location lastLocation) {
        // The waiting flag is persisted before the request is queued, so the pending end is known
        // even if the answer comes after a restart.
        storage.save(KEY_WAITING_FOR_END_SHIFT, true);
        JsonObject body = shiftRequestBody(lastLocation);
        // With no current shift this sends shift_id 0.
        body.addProperty("shift_id", getShift().getId());
        EndShiftResponseHandler handler = new EndShiftResponseHandler(this, callback);
        // Accepted answers count as success, irrecoverable HTTP or connection errors are kept
        // apart, and every other failure passes on the status, the server code and the reason.
        api.connection.sendAPIDeleteRequestByQueue(SHIFT_PATH, body, response -> {
            if (isSuccess(response)) {
                handler.onSuccess();
            } else if (response.irrecoverableHttpError() || response.irrecoverableConnectionError()) {
                handler.onIrrecoverableError();
            } else {
                handler.onError(response.getStatusCode(), response.getResponseCode(), response.getReason());
            }
        });
    }

    /** Ends the shift on this device only: the shift gets its end time. */
    public synchronized void endShiftLocally() {
        // A shift that is off is left as it is. Otherwise the id, start and task count are kept
        // and the end is set to now, which makes isOn false.
        Shift current = getShift();
        if (current.isOn()) {
            applyShift(new Shift(current.getId(), current.getStartTime(), System.currentTimeMillis(), current.getTotalTasks()));
        }
    }

    public void shiftAck(int type, long shiftId, @Nullable String message, @Nullable HttpResponseCallback callback) {
        // Gson adds a null message as JSON null. The request goes to /shift/{shiftId}/ack.
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("message", message);
        body.addProperty("device_id", deviceId);
        api.connection.sendAPIPostRequestByQueue(SHIFT_PATH + "/" + shiftId + "/ack", body, 0L, callback);
    }

    // server state

    public void getShiftStatusFromRemote(@NonNull GetShiftResultCallback callback) {
        // Queued, so it waits behind earlier queued requests; the sync method below sends right
        // away instead.
        shiftsFetcher.fetchByQueue(new ShiftStatusMainThreadCallback(this, callback));
    }

    public void syncShiftStateWithServerForceBypassQueue(@NonNull GetShiftResultCallback callback) {
        shiftsFetcher.fetchNow(new ShiftStatusMainThreadCallback(this, callback));
    }

    /** The shift of a server answer, kept in the database; {@link Shift#NONE} when it has none. */
    @NonNull
    public Shift parseAndSetShiftResult(@NonNull JSONObject response) {
        // Only the database is updated here, not the current shift. {"shift":{"id":5}} stores
        // shift 5, while an answer with no shift object returns NONE and stores nothing.
        JSONObject shiftJson = response.optJSONObject("shift");
        Shift parsed = shiftJson == null ? Shift.NONE : Shift.fromJson(shiftJson);
        if (parsed.getId() != 0) {
            executors.disk().execute(() -> shiftStorage.updateShift(parsed));
        }
        return parsed;
    }

    @WorkerThread
    @Nullable
    public List<Shift> fetchShiftsHistory() {
        WrappedResponse response = api.connection.sendAPIGetRequest("/shifts", 0L);
        // Returns null on failure but an empty list when an accepted answer has no shifts array,
        // so callers can tell the two apart.
        if (!isSuccess(response)) {
            return null;
        }
        JSONArray shifts = response.getJsonContent().optJSONArray("shifts");
        List<Shift> result = new ArrayList<>();
        for (int i = 0; shifts != null && i < shifts.length(); i++) {
            result.add(Shift.fromJson(shifts.optJSONObject(i)));
        }
        return result;
    }

    @WorkerThread
    @NonNull
    public List<Achievement> getAchievements() {
        WrappedResponse response = api.connection.sendAPIGetRequest("/achievements", 0L);
        // Both failure and a missing array give an empty list.
        JSONArray achievements = isSuccess(response) ? response.getJsonContent().optJSONArray("achievements") : null;
        if (achievements == null) {
            return Collections.emptyList();
        }
        List<Achievement> result = new ArrayList<>();
        for (int i = 0; i < achievements.length(); i++) {
            result.add(Achievement.fromJson(achievements.optJSONObject(i)));
        }
        return result;
    }

    @NonNull
    private JsonObject shiftRequestBody(@Nullable Location location) {
        JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        // With no location, lat and lng are left out rather than sent as zero.
        if (location != null) {
            body.addProperty("lat", location.getLatitude());
            body.addProperty("lng", location.getLongitude());
        }
        return body;
    }

    static boolean isSuccess(@Nullable WrappedResponse response) {
        return response != null && response.accepted();
    }

    /** Hands an answer to a response callback: its JSON, or the server's result code. */
    static void dispatch(@Nullable WrappedResponse response, @NonNull ResponseCallback callback) {
        if (isSuccess(response)) {
            callback.onSuccess(response.getJsonContent());
        } else if (response == null) {
            callback.onError(ResponseCallback.DEFAULT_STATUS_CODE, ResponseCallback.DEFAULT_RESPONSE_CODE, ResponseCallback.DEFAULT_MESSAGE);
        } else {
            callback.onError(response.getStatusCode(), response.getResponseCode(), response.getReason());
        }
    }
}
