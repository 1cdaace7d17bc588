package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a MilatroCall from an incoming call event and hands it to the connection listener.
 */
public final class IncomingCallTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public IncomingCallTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.consume();
        try {
            JSONObject data = event.data;
            String callId = data != null ? data.getString("callId") : null;

            // An event whose callId already has an entry in client.v is dropped without notifying
            // anyone.
            MilatroCall call = (MilatroCall) client.v.get(callId);
            if (call != null) {
//                ignore the event
                return;
            }
            boolean peerToPeer = event.getFlag("peerToPeerCall");
            String from = data != null ? data.getString("fromNumber") : null;
            String to = data != null ? data.getString("toNumber") : null;
            // fromInternal is required: if the key is missing, the call throws and no call is
            // reported. isPhoneCall is its negation.
            boolean fromInternal = data != null && data.getBoolean("fromInternal");
            boolean videoCall = event.getFlag("video");
            // Aliases and custom data default to "" when absent.
            String fromAlias = data != null ? data.optString("fromAlias", "") : "";
            String toAlias = data != null ? data.optString("toAlias", "") : "";
            String customData = data != null ? data.optString("customDataFromYourServer", "") : "";

            boolean isPhoneCall = !fromInternal;

            MilatroCall callIn = new MilatroCall(client, callId, from, to);
            callIn.h_3 = isPhoneCall;
            callIn.setVideoCall(videoCall);
            callIn.d = fromAlias;
            callIn.e_3 = toAlias;
            callIn.n = false;
            callIn.q = customData;
            callIn.t = peerToPeer;

//            Keep the event under its call id
            client.x.put(callId, event);

            MilatroConnectionListener connectionListener = client.a_4;
            if (connectionListener != null) {
                connectionListener.onIncomingCall(callIn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
