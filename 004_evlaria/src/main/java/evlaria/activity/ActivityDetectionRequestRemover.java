/*
 * Removes activity recognition updates for a given PendingIntent. It connects a GoogleApiClient on
 * demand, issues the removal once the client is connected, then cancels the intent and discards
 * the client. Calls run in the order removeUpdates, connect, onConnected and
 * removeActivityUpdates, so the request intent must be set before the connection completes.
 * Connection failures are passed on to the supplied listener.
 */
package evlaria.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;

public class ActivityDetectionRequestRemover implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    private GoogleApiClient apiClient;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private Context context;
    private PendingIntent requestIntent;

    public ActivityDetectionRequestRemover (Context context, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        this.context = context;
        this.connectionFailedListener = connectionFailedListener;

        apiClient = null;
    }

    public void removeUpdates (PendingIntent requestIntent) {
        // The intent is stored first because the removal runs later in onConnected, which has no
        // other way to reach it.
        this.requestIntent = requestIntent;
        connectClient();
    }

    private void connectClient() {
        getActivityRecognitionClient().connect();
    }

    /**
     * Builds the client lazily, with this object as both connection and failure callback; once
     * disconnectClient clears it, the next call builds a fresh one.
     */
    public GoogleApiClient getActivityRecognitionClient () {
        if (apiClient == null) {
            setActivityRecognitionClient(new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(ActivityRecognition.API)
                    .build() );

        }
        return apiClient;
    }

    private void disconnectClient() {
        getActivityRecognitionClient().disconnect();
        setActivityRecognitionClient(null);
    }

    public void setActivityRecognitionClient (GoogleApiClient activityRecognitionClient) {
        apiClient = activityRecognitionClient;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d("ARRemover", "connected");
        removeActivityUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("ARRemover", "suspended");
    }

    private void removeActivityUpdates () {
        try {
            ActivityRecognition.ActivityRecognitionApi
                    .removeActivityUpdates(apiClient, requestIntent)
                    .setResultCallback(this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The intent is cancelled right after the removal is issued, even if that threw a
        // SecurityException, so it can no longer be used to deliver results.
        requestIntent.cancel();
        // Disconnects right after issuing the request without waiting for onResult, which only
        // logs whether it succeeded.
        disconnectClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connectionFailedListener.onConnectionFailed(connectionResult);
    }

    @Override
    public void onResult(@NonNull Status status) {
        Log.d("ARRemover", "success: " + status.isSuccess());
    }
}
