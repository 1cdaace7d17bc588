/*
 * Schedules and cancels alarms that fire a PendingIntent. Delays are measured on the
 * elapsed-realtime clock, which keeps running in deep sleep and ignores wall-clock changes.
 * Failures are logged as non-fatal and not thrown, so callers get no signal that scheduling
 * failed.
 */
package evlaria.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.AlarmManagerCompat;

import evlaria.logging.BringgLog;

public class ScheduleUtil {

    public static void scheduleTaskExact(@NonNull Context context, @NonNull PendingIntent pendingIntent, long delayInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            try {
                // The trigger time is relative to boot time, and the WAKEUP type wakes the device
                // to deliver the intent.
                AlarmManagerCompat.setExact(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMillis, pendingIntent);
            } catch (SecurityException se) {
                // Android throws SecurityException here when the app is not allowed to set exact
                // alarms, and the alarm is then simply not scheduled.
                BringgLog.nonFatal("schedule alert fail", "got security error on scheduleTaskExact", se);
            }
        }
    }

    public static void cancelTask(@NonNull Context context, @Nullable PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        } else {
            // A fresh exception is created only so the non-fatal report carries a stack trace.
            BringgLog.nonFatal("ScheduleUtil", "canceled task PendingIntent is null", new NullPointerException());
        }
    }
}
