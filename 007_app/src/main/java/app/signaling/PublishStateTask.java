/*
 * Handles the reply to a publish-state request. On code 0 it confirms the listener only if the
 * reply's room is still in the client's room map. On any other code it reports an error whose text
 * comes from the payload's "msg" when that key is present.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublishStateTask implements Runnable {
    public final MilatroClient client;
    public final SocketEvent event;

    public PublishStateTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject payload = event.data;
            int r_int = payload != null ? payload.getInt("r") : 0;
            int reqId = payload != null ? payload.getInt("requestId") : 0;
            final StatusListener listener = SdkState.statusListeners.get(reqId);
            if (r_int == 0) {
                // getString throws when "roomId" is absent, which skips to the catch block without
                // any callback.
                String roomId = payload != null ? payload.getString("roomId") : null;
                MilatroRoom room = client.roomsById.get(roomId);
                if (room == null) {
                    // An unknown room returns early, so the listener gets neither success nor
                    // error.
                    return;
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    String errorMessage = "Failed to send audio/video state of video track";
                    if (payload != null) {
                        // optString keeps the default text when "msg" is missing.
                        errorMessage = payload.optString("msg", errorMessage);
                    }
                    listener.onError(new MilatroError(r_int, errorMessage));
                }
            }
        } catch (JSONException e) {
            // A missing "r" or "requestId" is only printed here, and no listener is called.
            e.printStackTrace();
        }
    }
}
