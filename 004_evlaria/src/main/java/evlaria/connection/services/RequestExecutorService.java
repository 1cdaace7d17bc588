/*
 * IntentService that handles intents one at a time on its worker thread. For ACTION_NEXT it reads
 * the ResultReceiver sent with the intent and calls send on it, which signals the sender to
 * continue. Other actions, and intents with no action, are only logged.
 */
package evlaria.connection.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import evlaria.logging.BringgLog;

/** Handles the NEXT action by notifying the result receiver passed with the intent. */
public class RequestExecutorService extends IntentService {

    public static final String ACTION_NEXT = "com.overvyoo.client.RequestExecutorService.NEXT";

    public static final String EXTRA_PARAM_RESULT_RECEIVER = "result receiver";

    public RequestExecutorService() {
        super("RequestExecutorService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e("RequestExecutorService", "null intent or action");
            return;
        }

        switch (intent.getAction()) {
            case ACTION_NEXT: {
                // The sender must put its receiver under EXTRA_PARAM_RESULT_RECEIVER; without it,
                // nothing is signalled and an error is logged.
                ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_PARAM_RESULT_RECEIVER);
                if (resultReceiver != null) {
                    // Code 0 with a null bundle carries no data; the callback itself is the
                    // signal.
                    resultReceiver.send(0, null);
                } else {
                    BringgLog.error("next request execution failed", "failed to obtain result receiver");
                }
                break;
            }
            default:
                // Unknown actions are logged as warnings and otherwise ignored.
                Log.w("RequestExecutorService", "unknown action " + intent.getAction());
        }
    }
}
