/*
 * Polls the server's shift state on the main looper. startPolling schedules the poll runnable, and
 * each run sends a queued status request and schedules the next run at once. stopPolling clears
 * the flag and removes the pending run. The polling flag, guarded by the object's lock, ends the
 * chain and filters late answers; when an answer shows the shift off, polling stops and the ended
 * listener is told.
 */
package evlaria.shift;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.OnShiftEndedEventListener;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.providers.ConfigProvider;

/**
 * While the realtime connection is down, asks the server for the shift state at the configured
 * polling frequency, and ends the local shift once the server has ended it.
 */
public class ShiftPollingExecutor {
    @NonNull
    private final ShiftStatusUpdater shiftStatusUpdater;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final OnShiftEndedEventListener shiftEndedListener;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean polling;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            shiftStatusUpdater.getShiftStatusFromRemote(new GetShiftResultCallback() {
                @Override
                public void onGetShiftStatusResult(@NonNull Shift shift) {
                    // An answer can arrive after stopPolling, or two answers can overlap. Checking
                    // polling lets only the first off answer report the end.
                    if (shift.isOff() && polling) {
                        BringgLog.info(LogTag.END_SHIFT, "shift polling found the shift ended remotely");
                        stopPolling();
                        shiftEndedListener.onShiftEnded();
                    }
                }

                @Override
                public void onGetShiftStatusFailed(@Nullable Shift lastKnownShift) {
                }
            });
            // The next run is scheduled when the request is sent, not when it is answered, so
            // failed or slow answers never break the chain.
            scheduleNext();
        }
    };

    public ShiftPollingExecutor(@NonNull ShiftStatusUpdater shiftStatusUpdater,
                                @NonNull ConfigProvider configProvider,
                                @NonNull OnShiftEndedEventListener shiftEndedListener) {
        this.shiftStatusUpdater = shiftStatusUpdater;
        this.configProvider = configProvider;
        this.shiftEndedListener = shiftEndedListener;
    }

    public synchronized void startPolling() {
        // A second start is ignored; otherwise two chains of poll runs would run side by side.
        if (polling) {
            return;
        }
        polling = true;
        scheduleNext();
    }

    public synchronized void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    public synchronized boolean isPolling() {
        return polling;
    }

    private synchronized void scheduleNext() {
        if (polling) {
            // The configured seconds are multiplied by 1000L, so the sum is done in long: 30
            // seconds gives 30000 ms.
            handler.postDelayed(poll, configProvider.getConfiguration().getPollingNormalFrequencySeconds() * 1000L);
        }
    }
}
