/*
 * Rejects a call from a background intent: it looks up the call id in both call maps and rejects
 * whichever call is found. It then stops the ringtone, cancels the incoming-call notification and
 * marks the widget as not in a call. This cleanup runs even when neither map holds the id.
 */
package com.milatro.widget;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

public class RejectCallService extends IntentService {
    public RejectCallService() {
        // IntentService uses this string to name its worker thread, where onHandleIntent runs.
        super("com.milatro.widget.service.call.reject");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final String callId = intent.getStringExtra(Constant.PARAM_CALL_ID);

        // Both maps are checked because the id may belong to either call type; an unknown id skips
        // rejection.
        MilatroCall milatroCall = MilatroWidget.callMap.get(callId);
        if (milatroCall != null) {
            milatroCall.reject();
        }

        MilatroCall2 milatroCall2 = MilatroWidget.callMap2.get(callId);
        if (milatroCall2 != null) {
            milatroCall2.reject();
        }

        RingtoneUtils ringtoneUtils = RingtoneUtils.getInstance(getApplicationContext());
        ringtoneUtils.stopRinging();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(Constant.INCOMING_CALL_NOTIFICATION_ID);
        MilatroWidget.getInstance(this).setInCall(false);
    }
}
