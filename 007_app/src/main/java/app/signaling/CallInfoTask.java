/*
 * Looks up the call named by the event's callId and passes the event's info object to that call's
 * listener, running on the client's executor. The first-generation call map is checked before the
 * second. A callId found in neither map is dropped silently, and JSON errors while reading callId
 * are printed and swallowed.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public CallInfoTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // getString throws JSONException when callId is absent, which skips both lookups
            // through the outer catch.
            String callId = event.data != null ? event.data.getString("callId") : null;
            Object infoValue;
            try {
                infoValue = event.data.get("info");
            } catch (JSONException e) {
                // A missing info is still delivered, as null
                e.printStackTrace();
                infoValue = null;
            }
            JSONObject info = (JSONObject) infoValue;
            // MilatroCall is tried first; a match there returns without checking MilatroCall2.
            MilatroCall call = client.callsByCallId.get(callId);
            if (call != null) {
                MilatroCall.MilatroCallListener listener = call.callListener;
                // A call with no listener still counts as a match and stops the search.
                if (listener != null) {
                    listener.onCallInfo(call, info);
                }
                return;
            }

            MilatroCall2 call2 = client.calls2ByCallId.get(callId);
            if (call2 != null) {
                MilatroCall2.MilatroCallListener listener = call2.callListener;
                if (listener != null) {
                    listener.onCallInfo(call2, info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
