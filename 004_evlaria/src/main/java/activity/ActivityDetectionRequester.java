/*
 * Registers and unregisters for Google Play services activity recognition updates, which are
 * delivered to ActivityRecognitionIntentService through a pending intent. startUpdates fetches the
 * client and, on first use, builds the pending intent, then requests updates at the interval given
 * by the config provider. stopUpdates removes updates for that same pending intent, so it depends
 * on an earlier startUpdates call. Both methods report asynchronous outcomes only through logging
 * listeners, and start failures also go to errorListener when one is set.
 */
package activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import evlaria.location.GoogleApiTaskErrorListener;
import evlaria.location.activityDetection.ActivityDetectionConfigProvider;
import evlaria.location.activityDetection.ActivityRecognitionIntentService;
import evlaria.location.activityDetection.UserProvider;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

public class ActivityDetectionRequester {

    @NonNull
    public final Context context;
    /**
     * Set by callers after construction; when it is null, asynchronous start failures are only
     * logged.
     */
    @Nullable
    public GoogleApiTaskErrorListener errorListener;

    /**
     * Both stay null until startUpdates runs, and stopUpdates checks them to tell whether a
     * request was ever made.
     */
    @Nullable
    public ActivityRecognitionClient activityRecognitionClient;
    @Nullable
    public PendingIntent pendingIntent;

    @NonNull
    public final UserProvider userProvider;
    @NonNull
    public final ActivityDetectionConfigProvider configProvider;

    public ActivityDetectionRequester(@NonNull Context context,
                                      @NonNull UserProvider userProvider,
                                      @NonNull ActivityDetectionConfigProvider configProvider) {
        this.context = context;
        this.userProvider = userProvider;
        this.configProvider = configProvider;
    }

    /**
     * A fresh client is fetched on every call, but the pending intent is built once and kept, so
     * repeated calls re-register the same intent and stopUpdates can remove it. Synchronous errors
     * from fetching the client, reading the config or issuing the request are caught as Throwable,
     * logged with the user id and passed to BringgLog.nonFatal instead of reaching the caller.
     */
    public void startUpdates() {
        try {
            activityRecognitionClient = ActivityRecognition.getClient(context);
            if (pendingIntent == null) {
                pendingIntent = getActivityDetectionPendingIntent();
            }
            Task<Void> task = activityRecognitionClient.requestActivityUpdates(configProvider.getActivityDetectionConfig().getDetectionIntervalMillis(),
                    pendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    BringgLog.info("ActivityDetectionRequester", "successfully registered for activity detection updates");
                }
            });
            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    BringgLog.debug("ActivityDetectionRequester", "requesting activity updates cancelled");
                }
            });
            // Only failures are forwarded to the error listener; a cancellation is just logged.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    BringgLog.debug("ActivityDetectionRequester", "requesting activity updates failed");
                    e.printStackTrace();
                    if (errorListener != null) {
                        errorListener.onGoogleApiTaskError(e);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            BringgLog.error("ActivityDetectionRequester",
                    "error requesting activity detection updates, user=" + userProvider.getUserId() + ", error="
                            + Utils.stackTraceToString(e));
            BringgLog.nonFatal(e);
        }
    }

    /**
     * Returns after a warning when startUpdates has not set the client or the pending intent;
     * neither field is cleared here, so a later startUpdates reuses the same pending intent.
     */
    public void stopUpdates() {
        if (activityRecognitionClient == null) {
            BringgLog.warn("ActivityDetectionRequester", "stopUpdates() called before requesting updates, activityRecognitionClient = null");
            return;
        }
        if (pendingIntent == null) {
            BringgLog.warn("ActivityDetectionRequester", "stopUpdates() called before requesting updates, requestPendingIntent = null");
            return;
        }
        try {
            Task<Void> task = activityRecognitionClient.removeActivityUpdates(pendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    BringgLog.info("ActivityDetectionRequester", "successfully stopped activity detection updates");
                }
            });
            // Unlike in startUpdates, a failed removal is not passed to errorListener.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    BringgLog.debug("ActivityDetectionRequester", "removing activity updates failed");
                    e.printStackTrace();
                }
            });
            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    BringgLog.debug("ActivityDetectionRequester", "removing activity updates cancelled");
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            BringgLog.error("ActivityDetectionRequester", "error removing activity detection updates, user=" + userProvider.getUserId() + ", error="
                    + Utils.stackTraceToString(e));
            BringgLog.nonFatal(e);
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields a pending intent that matches any earlier one
     * for the same service intent, updating its extras rather than creating a second one. On API
     * 31 and above a mutability flag must be given explicitly, and FLAG_MUTABLE lets Play services
     * add the detection result to the intent it delivers.
     */
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
