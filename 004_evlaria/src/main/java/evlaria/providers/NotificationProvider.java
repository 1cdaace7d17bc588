package evlaria.providers;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Given by the host app: the notification the SDK's foreground service shows during a shift.
 */
public interface NotificationProvider {
    @NonNull
    Notification getShiftNotification(@NonNull Context context);

    int getShiftNotificationId();
}
