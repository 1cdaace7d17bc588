/*
 * Shift status callback that does nothing on a successful result and only logs failures, with the
 * last known shift, under the "WebsocketClient" tag; the real-time connection given to the
 * constructor is not stored.
 */
package app.shift.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.realtime.BringgRealTimeConnection;
import evlaria.logging.BringgLog;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;

public class ShiftStatusCallback implements GetShiftResultCallback {

    public ShiftStatusCallback(BringgRealTimeConnection bringgRealTimeConnection) {
    }

    @Override
    public void onGetShiftStatusResult(@NonNull Shift shift) {

    }

    @Override
    public void onGetShiftStatusFailed(@Nullable Shift lastShift) {
        // lastShift may be null, in which case the message simply ends with "lastShift=null".
        BringgLog.error("WebsocketClient", "error getting shift status, lastShift=" + lastShift);
    }

}
