/*
 * Registers geofences with the Play services geofencing client and removes them, updating
 * activeGeofences and the status monitor only after the client's task succeeds. Every registration
 * uses the same PendingIntent for GeofenceTransitionsIntentService, so removeAllGeofences can drop
 * them all through that one intent. A failure, whether the task reports it or a call throws right
 * away, reaches the error callback once per request id, or once with a null id for remove-all.
 */
package evlaria.location.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import evlaria.logging.BringgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds and removes geofences with the platform's geofencing, whose transitions reach
 * GeofenceTransitionsIntentService, and tells the status monitor what was really added and removed.
 */
public class GeofenceRequestManager {
    private static final String TAG = "GeofenceRequestManager";

    @NonNull public final Context context;
    @NonNull public final GeofenceStatusMonitor statusMonitor;
    @NonNull public final GeofenceErrorCallback errorCallback;
    /** The geofences the platform confirmed, by request id. */
    @NonNull public final Map<String, BringgGeofence> activeGeofences = new ConcurrentHashMap<>();

    public GeofenceRequestManager(@NonNull Context context, @NonNull GeofenceStatusMonitor statusMonitor,
                                  @NonNull GeofenceErrorCallback errorCallback) {
        this.context = context;
        this.statusMonitor = statusMonitor;
        this.errorCallback = errorCallback;
    }

    @NonNull
    public GeofencingClient getClient() {
        // A client is fetched on every call rather than kept; it is bound to the stored context.
        return LocationServices.getGeofencingClient(context);
    }

    @NonNull
    public PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Request code 0 and an intent with no extras give the same PendingIntent on every call,
        // which removeAllGeofences relies on to match every registration; FLAG_MUTABLE lets the
        // platform add the transition details the service reads.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public void addGeofence(@NonNull BringgGeofence geofence) {
        addGeofences(Collections.singletonList(geofence));
    }

    @SuppressLint("MissingPermission")
    public void addGeofences(@NonNull List<? extends BringgGeofence> geofences) {
        // An empty list returns before a request is built, because GeofencingRequest.Builder.build
        // rejects a request with no geofences.
        if (geofences.isEmpty()) return;
        // Initial trigger 0 means being already inside or outside a geofence fires nothing at
        // registration; only later crossings are reported.
        GeofencingRequest.Builder request = new GeofencingRequest.Builder().setInitialTrigger(0);
        for (BringgGeofence geofence : geofences) {
            // Each geofence keeps its own request id and transition mask and never expires, so it
            // stays until it is removed.
            request.addGeofence(new Geofence.Builder()
                    .setRequestId(geofence.getRequestId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setTransitionTypes(geofence.getTransitionType())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }
        // The copy keeps the listeners' list as it was when the request was made, even if the
        // caller later changes its own list.
        List<BringgGeofence> added = new ArrayList<>(geofences);
        try {
            getClient().addGeofences(request.build(), getPendingIntent())
                    .addOnSuccessListener(unused -> {
                        for (BringgGeofence geofence : added) {
                            activeGeofences.put(geofence.getRequestId(), geofence);
                            statusMonitor.onGeofenceAdded(geofence);
                        }
                    })
                    .addOnFailureListener(e -> onFailure(GeofenceErrorCallback.ACTION_ADD, added, e));
        } catch (RuntimeException e) {
            onFailure(GeofenceErrorCallback.ACTION_ADD, added, e);
        }
    }

    /**
     * Logs once for the whole batch, then reports each geofence's request id to the error callback
     * with the action code.
     */
    private void onFailure(int action, @NonNull List<BringgGeofence> geofences, @NonNull Exception e) {
        BringgLog.error(TAG, "geofence request " + action + " failed: " + e);
        for (BringgGeofence geofence : geofences) {
            errorCallback.onError(action, geofence.getRequestId());
        }
    }

    public void removeGeofences(@NonNull List<String> requestIds) {
        if (requestIds.isEmpty()) return;
        // Copied for the same reason as in addGeofences: the listeners work on the ids as they
        // were requested.
        List<String> removed = new ArrayList<>(requestIds);
        try {
            getClient().removeGeofences(removed)
                    .addOnSuccessListener(unused -> {
                        for (String requestId : removed) {
                            // An id not in the map is removed without error and is still announced
                            // to the monitor.
                            activeGeofences.remove(requestId);
                            statusMonitor.onGeofenceRemoved(requestId);
                        }
                    })
                    .addOnFailureListener(e -> {
                        BringgLog.error(TAG, "removing geofences failed: " + e);
                        for (String requestId : removed) errorCallback.onError(GeofenceErrorCallback.ACTION_REMOVE, requestId);
                    });
        } catch (RuntimeException e) {
            for (String requestId : removed) errorCallback.onError(GeofenceErrorCallback.ACTION_REMOVE, requestId);
        }
    }

    public void removeAllGeofences() {
        try {
            // Removing by PendingIntent covers every geofence this class registered; a failure
            // carries a null request id because it is not tied to one geofence.
            getClient().removeGeofences(getPendingIntent())
                    .addOnSuccessListener(unused -> {
                        activeGeofences.clear();
                        statusMonitor.onGeofencesCleared();
                    })
                    .addOnFailureListener(e -> errorCallback.onError(GeofenceErrorCallback.ACTION_REMOVE_ALL, null));
        } catch (RuntimeException e) {
            errorCallback.onError(GeofenceErrorCallback.ACTION_REMOVE_ALL, null);
        }
    }

    @NonNull
    public String printCurrentGeofenceIds() {
        // The key set's own text form, e.g. [a, b] for two active request ids.
        return String.valueOf(activeGeofences.keySet());
    }
}
