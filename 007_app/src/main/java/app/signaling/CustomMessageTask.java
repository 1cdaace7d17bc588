/*
 * Passes a custom message from another user to the client's connection listener. The sender id is
 * required, and a missing one is logged with nothing delivered. The message object is optional and
 * goes on as null when absent. With no listener set, the message is dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.socket.SocketEvent;

public final class CustomMessageTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public CustomMessageTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // getString throws when "fromUser" is absent, which skips delivery through the outer
            // catch.
            String fromUser = event.data != null ? event.data.getString("fromUser") : null;
            // a missing "message" value is logged and passed on as null
            Object messageValue;
            try {
                messageValue = event.data.get("message");
            } catch (JSONException e) {
                e.printStackTrace();
                messageValue = null;
            }
            // The value must be a JSON object; null passes through the cast unchanged.
            JSONObject message = (JSONObject) messageValue;
            MilatroConnectionListener connectionListener = client.connectionListener;
            if (connectionListener != null) {
                connectionListener.onCustomMessage(fromUser, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
