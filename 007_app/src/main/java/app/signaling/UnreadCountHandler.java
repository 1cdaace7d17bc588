package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import app.socket.SocketEvent;

import org.json.JSONException;

public final class UnreadCountHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        // Unlike the other handlers, this runs on the calling thread, with no executor.
        socketEvent.parse();

        int r, requestId;
        try {
            r = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;
            requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;
            // The callback is looked up but never removed from callbacksByRequestId here.
            CallbackListener listener = client.callbacksByRequestId.get(requestId);
            if (r == 0) {
                // On success a missing "count" throws, and the listener is then not called at all.
                int count = socketEvent.data != null ? socketEvent.data.getInt("count") : 0;
                if (listener != null) {
                    listener.onSuccess(count);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to get total number of unread conversations."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
