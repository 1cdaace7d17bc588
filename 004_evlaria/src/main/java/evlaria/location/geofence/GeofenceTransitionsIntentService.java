/*
 * Runs each geofencing PendingIntent on the IntentService worker thread, parses it with
 * GeofencingEvent and forwards errors or request ids to a receiver set through a static field;
 * with no receiver set, events are logged and dropped.
 */
package evlaria.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import evlaria.logging.BringgLog;

/**
 * Receives the platform's geofence transitions and hands each triggering geofence's request id
 * (or the error) to the geofence receiver.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    /**
     * Static so a receiver set from the app's code is reachable from the service instance the
     * system creates.
     */
    @Nullable
    private static GeofenceReceiver geofenceReceiver;

    public static void setGeofenceReceiver(@Nullable GeofenceReceiver receiver) {
        geofenceReceiver = receiver;
    }

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        GeofencingEvent event = intent == null ? null : GeofencingEvent.fromIntent(intent);
        // Read once into a local so a concurrent setGeofenceReceiver(null) cannot clear it between
        // the check and the calls.
        GeofenceReceiver receiver = geofenceReceiver;
        if (event == null || receiver == null) {
            BringgLog.error("GeofenceTransitions", "no geofence event or receiver, event=" + event);
            return;
        }
        if (event.hasError()) {
            // An error event has no triggering geofences, so only the readable name of its status
            // code is passed on.
            receiver.onGeofenceError(GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()));
            return;
        }
        if (event.getTriggeringGeofences() == null) return;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Only the request id is forwarded, not the transition type; the receiver finds the
            // geofence and its transition by the id, which differs per transition type.
            receiver.onGeofence(geofence.getRequestId());
        }
    }
}
