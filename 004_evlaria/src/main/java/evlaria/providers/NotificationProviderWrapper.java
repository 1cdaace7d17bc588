/*
 * Wraps a host NotificationProvider, passing both calls through and substituting a fallback when
 * the host's call throws a RuntimeException.
 */
package evlaria.providers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import evlaria.logging.BringgLog;

/**
 * The host's shift notification; when the host fails to give one, a plain one on the SDK's own
 * channel, since a foreground service can't start without a notification.
 */
public class NotificationProviderWrapper implements NotificationProvider {
    /**
     * Channel id of the fallback notification; a channel under this id is created only on the
     * fallback path.
     */
    public static final String CHANNEL_ID = "shift";
    private static final int DEFAULT_NOTIFICATION_ID = 1001;

    @NonNull
    private final NotificationProvider notificationProvider;

    public NotificationProviderWrapper(@NonNull NotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    @NonNull
    @Override
    public Notification getShiftNotification(@NonNull Context context) {
        try {
            return notificationProvider.getShiftNotification(context);
        } catch (RuntimeException e) {
            BringgLog.nonFatal("NotificationProviderWrapper", "host notification failed, using the default one", e);
            // Notification channels exist from Android 8.0 (API 26), and there a notification on a
            // channel that was never created is not shown, so the channel is created first; older
            // versions ignore the builder's channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Shift", NotificationManager.IMPORTANCE_LOW));
            }
            return new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("On shift")
                    .setOngoing(true)
                    .build();
        }
    }

    @Override
    public int getShiftNotificationId() {
        // A failing host id getter falls back to 1001 silently, whereas a failing notification
        // getter is logged.
        try {
            return notificationProvider.getShiftNotificationId();
        } catch (RuntimeException e) {
            return DEFAULT_NOTIFICATION_ID;
        }
    }
}
