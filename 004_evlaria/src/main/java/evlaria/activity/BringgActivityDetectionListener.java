/*
 * Implemented by the Application to receive each activity recognition result from the intent
 * service.
 */
package evlaria.activity;

import com.google.android.gms.location.ActivityRecognitionResult;

public interface BringgActivityDetectionListener {
    void onActivityDetected(ActivityRecognitionResult result);
}
