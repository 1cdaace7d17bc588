/*
 * Sits between a remote shift status request and the caller's callback. With no start or end shift
 * request pending, a remote "on" result starts the local shift logic unless the logic and the
 * foreground service are both already running. A remote "off" result ends the local shift. Results
 * and failures are then forwarded to the delegate on the main thread, but a pending request drops
 * the result entirely.
 */
package app.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.BringgSDKClient;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;

/**
 * A middleware class to intercept the result of remote shift status call.
 * Will then delegate the callback to the original callback, unless start/end shift requests are still pending.
 */
public class ShiftStatusResultHandler implements GetShiftResultCallback {
    /**
     * Holds the same reference as originalCallback: the callback given to the constructor.
     */
    public final GetShiftResultCallback delegate;
    public final GetShiftResultCallback originalCallback;

    public final BringgSDKClient client;

    public ShiftStatusResultHandler(final BringgSDKClient client, final GetShiftResultCallback getShiftResultCallback) {
        this.client = client;
        originalCallback = getShiftResultCallback;
        delegate = originalCallback;
    }

    @Override
    public void onGetShiftStatusResult(@NonNull final Shift myShift) {
        if (client.shiftStatusUpdater.hasPendingRequestsStartEndShift()) {
            BringgLog.info(LogTag.GET_SHIFT, "got shift status from remote hasPendingRequestsStartEndShift = true");
            // Returning here also skips the delegate call below, so the caller gets no result
            // while a start or end shift request is in flight.
            return;
        } else {
            final boolean shiftServiceOnForeground = client.foregroundServiceStateProvider.isForegroundServiceRunning();

            BringgLog.info(LogTag.GET_SHIFT, "got shift status from remote localOnShift=" + client.isOnShift() + ", remoteOnShift=" + myShift.isOn() +
                    ", startedShiftLogic=" + client.shiftLogicStarted + ", shiftServiceOnForeground=" + shiftServiceOnForeground);

            if (myShift.isOn()) {
                // Both must hold to skip; if either the foreground service or the shift logic is
                // not running, startShiftStateLogic is called again.
                if (shiftServiceOnForeground && client.shiftLogicStarted) {
                    BringgLog.info(LogTag.GET_SHIFT, "remote state is on shift, local is the same, everything is started already, ignoring response");
                } else {
                    BringgLog.info(LogTag.GET_SHIFT, "starting shift logic after server shift result, was locally on shift, server confirmed shift is on, " +
                            "startedShiftLogic=" + client.shiftLogicStarted + ", shiftServiceOnForeground=" + shiftServiceOnForeground);

                    client.shiftStatusUpdater.startShiftStateLogic();
                }
            }

            // isOn and isOff are tested separately, so a Shift reporting neither causes no local
            // change and is only forwarded.
            if (myShift.isOff()) {
                BringgLog.info(LogTag.END_SHIFT, "ended shift after shift status response from server");
                client.onShiftEnded();
            }
        }

        // With a null delegate the result is handled locally and no callback is made.
        if (delegate != null) {
            client.executors.mainThread().execute(() -> delegate.onGetShiftStatusResult(myShift));
        }
    }

    @Override
    public void onGetShiftStatusFailed(@Nullable final Shift lastKnownShift) {
        // Failures skip all local shift handling and only reach the delegate, on the main thread.
        if (delegate != null) {
            client.executors.mainThread().execute(() -> delegate.onGetShiftStatusFailed(lastKnownShift));
        }
    }

}
