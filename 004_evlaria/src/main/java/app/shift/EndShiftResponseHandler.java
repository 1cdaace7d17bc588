/*
 * Turns end-shift request outcomes into updates on the shift updater and calls to the caller's
 * callback. Success and irrecoverable errors clear the updater's end-shift wait before notifying.
 * Other errors may leave that wait in place.
 */
package app.shift;

import evlaria.shift.EndShiftCallback;
import evlaria.shift.EndShiftResultCallback;
import evlaria.shift.ShiftStatusUpdater;

public class EndShiftResponseHandler implements EndShiftResultCallback {

    public final ShiftStatusUpdater updater;
    public final EndShiftCallback callback;

    public EndShiftResponseHandler(ShiftStatusUpdater updater, EndShiftCallback callback) {
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        updater.stopWaitingForEndShiftResponse();
        callback.onEndShiftSuccess();
    }

    @Override
    public void onError(int httpStatus, int errorCode, String debugMessage) {
        // A 200 status carrying an error code is a definite rejection and is passed on with its
        // code; any other status, such as 503, only asks for a retry and keeps the wait.
        if (httpStatus == 200) {
            updater.stopWaitingForEndShiftResponse();
            callback.onEndShiftFailure(errorCode);
        } else {
            callback.onEndShiftRetryLater();
        }
    }

    @Override
    public void onIrrecoverableError() {
        updater.stopWaitingForEndShiftResponse();
        // -1 goes in place of a server error code, since none exists here.
        callback.onEndShiftFailure(-1);
    }
}
