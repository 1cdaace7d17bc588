/*
 * Runnable that forwards a topic message event to the connection listener, together with the
 * userId found inside its nested message object.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicMessageTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public TopicMessageTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();
        MilatroConnectionListener connectionListener = client.connectionListener;
        if (connectionListener != null) {
            JSONObject data = event.data;
            try {
                // userId falls back to the empty string when the message object has no userId. A
                // missing message object throws, and the listener is not called.
                String userId = data.getJSONObject("message").optString("userId", "");
                // The whole data object is passed on, not just the nested message.
                connectionListener.onTopicMessage(userId, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
