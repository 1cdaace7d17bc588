/*
 * Filters out duplicate callIds against client.callsByCallId. The call fields are read partly from
 * the parsed data and partly through event.getBoolean. The raw event is stored in
 * client.pendingRequests under its callId before the connection listener is told, so it is kept
 * even when no listener is set.
 */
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
        event.parse();
        try {
            JSONObject data = event.data;
            String callId = data != null ? data.getString("callId") : null;

            // An event whose callId already has an entry in client.callsByCallId is dropped without notifying
            // anyone.
            MilatroCall call = client.callsByCallId.get(callId);
            if (call != null) {
//                ignore the event
                return;
            }
            // peerToPeerCall and video are read through the event itself rather than through the
            // data object.
            boolean peerToPeer = event.getBoolean("peerToPeerCall");
            String from = data != null ? data.getString("fromNumber") : null;
            String to = data != null ? data.getString("toNumber") : null;
            // A missing payload leaves fromInternal false, which marks the call as a phone call.
            boolean fromInternal = data != null && data.getBoolean("fromInternal");
            boolean videoCall = event.getBoolean("video");
            // Optional fields default to the empty string when absent; for example, no toAlias key
            // gives an empty toAlias.
            String fromAlias = data != null ? data.optString("fromAlias", "") : "";
            String toAlias = data != null ? data.optString("toAlias", "") : "";
            String customData = data != null ? data.optString("customDataFromYourServer", "") : "";

            // Example: fromInternal true gives phoneCall false, while false gives phoneCall true.
            boolean isPhoneCall = !fromInternal;

            MilatroCall callIn = new MilatroCall(client, callId, from, to);
            callIn.phoneCall = isPhoneCall;
            callIn.setVideoCall(videoCall);
            callIn.fromAlias = fromAlias;
            callIn.toAlias = toAlias;
            callIn.ended = false;
            callIn.customData = customData;
            callIn.peerToPeer = peerToPeer;

//            Keep the event under its call id
            client.pendingRequests.put(callId, event);

            // Because the event is stored first, a listener acting inside onIncomingCall can
            // already find it under callId.
            MilatroConnectionListener connectionListener = client.connectionListener;
            if (connectionListener != null) {
                connectionListener.onIncomingCall(callIn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
