package com.telmeno.naosdk.api.external;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telmeno.helpers.LogUtils;
import com.telmeno.helpers.SettingsStore;

/**
 * If the App is not running when a event happens, it will create a Android Notification to
 * ask for wake up or not the application.
 */
public class NAOWakeUpNotifier {
    /**
     * Must be set through setContext before showNotification, which dereferences it without a
     * check.
     */
    private Context context;

    /**
     * Shows a notification that asks whether to wake the application up. This method can be
     * overridden to customize the notification.
     *
     * WARNING: Please don't override getContext() method. The context is set through
     * setContext().
     */
    public void showNotification(){
        String notificationText = "Do you want to wake the application up?";
        String title = "Entering Geofence";
        LogUtils.logDebug("ShowNotification:");

        android.support.v4.app.NotificationCompat.Builder builder =
                new android.support.v4.app.NotificationCompat.Builder(context)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title)
                        .setContentText(notificationText)
                        .setAutoCancel(true);

        // The package to launch is read from settings stored under the "[logger]app_name" key, in
        // this context.
        String packageName = SettingsStore.getInstance().getStringFromContext("[logger]app_name", context);
        // getLaunchIntentForPackage returns null for a package that has no launcher activity, and
        // the Intent copy constructor does not accept null.
        Intent resultIntent = new Intent(context.getPackageManager().getLaunchIntentForPackage(packageName));

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT); //activity that opens if you press the notification
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses fixed id 0, so each call replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, builder.build());
    }


    /**
     * Returns the context used to build the notification.
     */
    public Context getContext() {
        // Callers rely on this returning exactly the field set by setContext.
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
