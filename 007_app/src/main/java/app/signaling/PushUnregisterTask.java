/*
 * Processes the server's reply to a push-token unregistration. On code 0 it removes the current
 * user's entries from the JSON array stored under push_unregister. If no entries remain, it
 * deletes that preference entirely. Codes 1 and 2 get specific error messages. The status listener
 * is notified only when the reply's projectId and userId match the client's current ones.
 */
package app.signaling;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.PreferenceStore;
import app.state.SdkState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUnregisterTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public PushUnregisterTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();

        try {
            Integer r = event.data != null ? event.data.getInt("r") : null;
            Integer requestId = event.data != null ? event.data.getInt("requestId") : null;
            boolean success = false;
            String message = "";
            // Only code 0 is success. Codes other than 0, 1 and 2 still reach the listener as
            // errors, but with the empty message set above.
            if (r == 0) {
                success = true;
                message = "Push token is unregistered successfully.";
                Context context = client.context;
                PreferenceStore store = PreferenceStore.getInstance(context);
                String registeredStr = store.getValue("push_unregister");
                if (registeredStr != null) {
                    try {
                        JSONArray registered = new JSONArray(registeredStr);
                        JSONArray newRegistered = new JSONArray();
                        // Entries are matched on package, project and user together. For package
                        // com.example.app, project 5 and user alice, only entries whose user_name
                        // is com.example.app.5.alice are dropped.
                        String newUserName = context.getPackageName() + "." + client.getProjectId() + "." + client.getUserId();
                        // Keep only the entries that belong to other users
                        for (int i = registered.length() - 1; i >= 0; i--) {
                            JSONObject r_i = registered.getJSONObject(i);
                            String userName = r_i.getString("user_name");
                            if (userName == null || !userName.equals(newUserName)) {
                                newRegistered.put(r_i);
                            }
                        }
                        if (newRegistered.length() > 0) {
                            store.putValue("push_unregister", newRegistered.toString());
                        } else {
                            // When no entries are left, the key is removed through the shared
                            // static editor and committed, instead of an empty array being stored.
                            PreferenceStore.editor.remove("push_unregister");
                            PreferenceStore.editor.commit();
                        }
                    } catch (JSONException e) {
                    }
                }
            } else if (r == 1) {
                message = "Fail to unregister push token. Package name is not configured.";
            } else if (r == 2) {
                message = "Fail to unregister push token. Device token does not exist.";
            }
            Integer projectId = event.data != null ? event.data.getInt("projectId") : null;
            String userId = event.data != null ? event.data.getString("userId") : null;
            // This check comes after the preference update, so a reply for another project or user
            // still changes the stored list but notifies no listener.
            if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
                StatusListener listener = SdkState.statusListeners.get(requestId);
                if (listener != null) {
                    if (success) {
                        listener.onSuccess();
                    } else {
                        listener.onError(new MilatroError(r, message));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
