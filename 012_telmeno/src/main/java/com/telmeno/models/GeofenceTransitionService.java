/*
 * Turns Play Services geofencing intents into three callbacks for subclasses. IntentService runs
 * onHandleIntent on a worker thread, where the event is decoded and errors go to onGeofenceError.
 * Enter, dwell and exit transitions pass the triggering geofences' request ids to
 * onGeofencesEntered or onGeofencesExited.
 */
package com.telmeno.models;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public abstract class GeofenceTransitionService extends IntentService {
    public GeofenceTransitionService() {
        // The string names the worker thread.
        super("ReceiveGeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Handling errors
        if (geofencingEvent == null) {
            // An intent that carries no geofencing event is ignored without any callback.
            return;
        } else if ( geofencingEvent.hasError() ) {
            this.onGeofenceError(geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        String[] triggeringIds = null;
        if ( (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)
                || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) ) {
            // Ids are copied in the order the event lists the geofences.
            triggeringIds = new String[geofencingEvent.getTriggeringGeofences().size()];
            for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                triggeringIds[i] = geofencingEvent.getTriggeringGeofences().get(i).getRequestId();
            }

            // Dwell is reported as an entry, so subclasses cannot tell the two apart, and any
            // other transition value produces no callback.
            if ( (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                    || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) ) {
                this.onGeofencesEntered(triggeringIds);
            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                this.onGeofencesExited(triggeringIds);
            }
        }
    }

    protected abstract void onGeofencesEntered(String[] ids);
    protected abstract void onGeofencesExited(String[] ids);
    protected abstract void onGeofenceError(int code);
}
