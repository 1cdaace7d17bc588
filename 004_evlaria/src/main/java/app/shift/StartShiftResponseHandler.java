/*
 * Completes a start-shift request. The updater first handles the response JSON, or the error code,
 * with the caller's callback. Afterwards the waiting flag is cleared and "start_shift_mode" is
 * saved as false. Both paths end the same way, so the waiting state is switched off however the
 * request ended.
 */
package app.shift;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.logging.BringgLog;
import evlaria.shift.ShiftStatusUpdater;
import evlaria.shift.StartShiftCallback;

import org.json.JSONObject;

public class StartShiftResponseHandler implements ResponseCallback {

    public final ShiftStatusUpdater updater;
    public final StartShiftCallback callback;

    public StartShiftResponseHandler(ShiftStatusUpdater updater, StartShiftCallback callback) {
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        updater.handleStartShiftResponse(response, callback);
        BringgLog.debug("ShiftStatusProvider", "stopped waiting for start shift response");
        // Cleared only after handleStartShiftResponse, so that handling still sees the updater
        // waiting for the start-shift response.
        updater.waitingForStartShiftResponse = false;
        updater.storage.save("start_shift_mode", false);
    }

    @Override
    public void onError(int httpStatus, int errorCode, String reason) {
        // Only errorCode is passed on; httpStatus and reason are dropped.
        updater.handleStartShiftError(errorCode, callback);
        BringgLog.debug("ShiftStatusProvider", "stopped waiting for start shift response");
        updater.waitingForStartShiftResponse = false;
        updater.storage.save("start_shift_mode", false);
    }
}
