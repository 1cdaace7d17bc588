/*
 * Processes the server's reply to a push-token registration. Result codes 0 and 2 count as
 * success. Any other code is reported to the request's status listener as a package-not-configured
 * error. Afterwards it rewrites the stored token entry for this app's package with the status
 * "registered" or "fail", keeping the same token.
 */
package app.signaling;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.PreferenceStore;
import app.state.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegisterTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public PushRegisterTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();
        try {
            Integer r = event.data != null ? event.data.getInt("r") : null;
            Integer requestId = event.data != null ? event.data.getInt("requestId") : null;
            Context context = client.context;
            String packageName = context.getPackageName();
            // The key is scoped by package, so for package com.example.app it is
            // push_register_com.example.app.
            String key = "push_register_" + packageName;
            boolean success = false;
            String registrationStatus = "fail";
            String message = "";
            // Code 2 is treated exactly like 0 here, so the listener sees success and the stored
            // status becomes "registered".
            if (r == 0 || r == 2) {
                success = true;
                registrationStatus = "registered";
                message = "Push token is registered successfully.";
            } else {
                message = "Fail to register push token. Package name is not configured.";
            }
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, message));
                }
            }
            // The stored value must be a JSON object with a token field. If nothing is stored
            // under the key, no status is written.
            String registerValue = PreferenceStore.getInstance(context).getValue(key);
            if (registerValue != null) {
                JSONObject registerEntry = new JSONObject(registerValue);
                String token = registerEntry.getString("token");
                PreferenceStore.getInstance(context).putTokenStatus(key, token, registrationStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
