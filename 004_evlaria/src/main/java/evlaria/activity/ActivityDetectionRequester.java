/*
 * Requests activity recognition updates delivered to a PendingIntent. It connects a lazily built
 * GoogleApiClient and sends the request from onConnected. The PendingIntent is created once
 * through ActivityUpdatesController and then reused, so repeated requests target the same intent,
 * which is also exposed through getRequestPendingIntent. Connection failures go to the supplied
 * listener, and the result of the request is only logged.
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

public class ActivityDetectionRequester implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {
    private GoogleApiClient apiClient;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private Context context;
    private PendingIntent requestPendingIntent;

    public ActivityDetectionRequester (Context context, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        this.context = context;
        this.connectionFailedListener = connectionFailedListener;

        requestPendingIntent = null;
        apiClient = null;
    }

    public PendingIntent getRequestPendingIntent () {
        return requestPendingIntent;
    }

    public void setRequestPendingIntent (PendingIntent requestPendingIntent) {
        this.requestPendingIntent = requestPendingIntent;
    }

    public void requestUpdates () {
        connectClient();
    }

    private void sendActivityUpdatesRequest () {
        try {
            // The interval argument is in milliseconds, so 10000L asks for a detection about every
            // 10 seconds; a SecurityException is printed and the client still disconnects.
            ActivityRecognition.ActivityRecognitionApi
                    .requestActivityUpdates(getApiClient(), 10000L, createRequestPendingIntent())
                    .setResultCallback(this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Unlike the remover, this keeps the client after disconnecting, so a later requestUpdates
        // reconnects the same instance.
        disconnectClient();
    }

    private void connectClient() {
        getApiClient().connect();
    }

    private GoogleApiClient getApiClient () {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(ActivityRecognition.API)
                    .build();

        }
        return apiClient;
    }

    private void disconnectClient() {
        getApiClient().disconnect();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d("ARRequester", "connected");
        // The request is sent only after connecting, because the API call needs a connected
        // client.
        sendActivityUpdatesRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("ARRequester", "suspended");
    }

    public PendingIntent createRequestPendingIntent () {
        // Returns the cached intent when one is set; a caller can also inject one beforehand
        // through setRequestPendingIntent.
        if (null != getRequestPendingIntent()) {
            return requestPendingIntent;
        }

        PendingIntent pendingIntent = ActivityUpdatesController.createPendingIntent(context);
        setRequestPendingIntent(pendingIntent);
        return pendingIntent;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connectionFailedListener.onConnectionFailed(connectionResult);
    }

    @Override
    public void onResult(@NonNull Status status) {
        Log.d("ARRequester", "success: " + status.isSuccess());
    }
}
