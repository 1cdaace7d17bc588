/*
 * Receives activity recognition intents on a worker thread and forwards each extracted result to
 * the Application, which must implement BringgActivityDetectionListener; otherwise the results are
 * dropped and an error is logged.
 */
package evlaria.activity;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;

public class ActivityRecognitionIntentService extends IntentService {
    /**
     * The name only labels the worker thread that IntentService creates.
     */
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("ActivityRecognition", "intent received");

        Application application = getApplication();
        // Checks whether the application implements the expected interface
        if (application instanceof BringgActivityDetectionListener) {
            BringgActivityDetectionListener callback = (BringgActivityDetectionListener) application;

            // Intents that carry no recognition result are logged as a warning and ignored.
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                callback.onActivityDetected(result);
            } else {
                Log.w("ActivityRecognition", "no data in intent");
            }
        }
        else {
            Log.e("ActivityRecognition", "no callback");
        }
    }
}
