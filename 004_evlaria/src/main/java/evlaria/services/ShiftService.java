package evlaria.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.providers.NotificationProvider;

/**
 * The foreground service that keeps the SDK running while the driver is on shift. Once in the
 * foreground it tells the SDK (through the intent's result receiver) that the shift logic may
 * start.
 */
public class ShiftService extends Service {
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final int RESULT_STARTED = 1;
    private static final String TAG = "ShiftService";

    @Nullable
    private static NotificationProvider notificationProvider;

    public static void setNotificationProvider(@Nullable NotificationProvider provider) {
        notificationProvider = provider;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        NotificationProvider provider = notificationProvider;
        if (provider != null) {
            startForeground(provider.getShiftNotificationId(), provider.getShiftNotification(this));
        }
        BringgLog.info(TAG, "shift service started, foreground=" + (provider != null));
        ResultReceiver receiver = intent == null ? null : intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiver != null) {
            receiver.send(RESULT_STARTED, null);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BringgLog.info(TAG, "shift service stopped");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
