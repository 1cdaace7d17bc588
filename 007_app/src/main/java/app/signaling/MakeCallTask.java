/*
 * Finishes an outgoing call. The call is first keyed by requestId in client.callsById, then, once
 * the server assigns a callId, by callId in client.callsByCallId. Error codes become readable
 * messages for the call listener. A call whose status is already 487 is stopped on the server
 * instead of being set up. Otherwise the ICE servers feed a new WebRtcCallSession that opens the
 * connection, and the listener sees CALLING. The requestId entry is removed on the error, stop,
 * success and parse-failure paths.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.LocalSdp;
import com.milatro.call.MilatroCall;
import com.milatro.call.WebRtcCallSession;
import app.signal.IceCandidateInfo;
import app.signal.IceServerInfo;
import app.state.SdkState;
import app.state.MilatroRequests;
import app.socket.RequestType;
import app.socket.SocketEvent;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Handles the server's reply to a make-call request. It either reports the error to the pending
 * MilatroCall found by requestId, or starts that call's WebRTC session under the callId the
 * server assigned.
 */
public final class MakeCallTask implements Runnable {

    public final MilatroClient client;

    public final SocketEvent event;

    public MakeCallTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        // This is declared outside the try so that the catch can still look up the pending call
        // and the cleanup can remove it.
        int requestId = 0;
        try {
            int r = event.data != null ? event.data.getInt("r") : -1;
            requestId = event.data != null ? event.data.getInt("requestId") : 0;
            // The custom data defaults to empty and is copied onto the call on both the error path
            // and the success path.
            String customData = event.data != null ? event.data.optString("customDataFromYourServer", "") : "";

            final MilatroCall call = client.callsById.get(requestId);

            if (r != 0) {
                // This is the fallback message for codes missing from the table, including -1 for
                // a reply with no data.
                String errorMessage = "Can not make a call.";
                switch (r) {
                    case 1:
                        errorMessage = "answer_url is empty.";
                        break;
                    case 2:
                        errorMessage = "answer_url SCCO format is incorrect.";
                        break;
                    case 3:
                        errorMessage = "To type is not internal or external.";
                        break;
                    case 4:
                        errorMessage = "From number not found.";
                        break;
                    case 5:
                        errorMessage = "From number is not your account's answer.";
                        break;
                    case 6:
                        errorMessage = "Sip trunk not found.";
                        break;
                    case 7:
                        errorMessage = "Sip trunk is not linked to your account.";
                        break;
                    case 8:
                        errorMessage = "Your balance is not enough to make a call.";
                        break;
                    case 9:
                        errorMessage = "Can not connect to charging server.";
                        break;
                    case 10:
                        errorMessage = "Pricing table is not configured.";
                        break;
                    case 11:
                        errorMessage = "This call is blocked.";
                        break;
                }
                if (call != null) {
                    call.customData = customData;
                    if (call.callListener != null) {
                        call.callListener.onError(call, r, errorMessage);
                    }
                }
                // Removed even when no call matched, so that this requestId no longer resolves to
                // a call.
                client.callsById.remove(requestId);
                return;
            }

            String callId = event.data != null ? event.data.getString("callId") : null;
            // 487: the call was terminated while it was being set up
            if (call != null && call.getCallStatus() == 487) {
                // The server has already assigned callId, so the call is stopped there too rather
                // than only dropped locally.
                MilatroRequests.stopCall(client, callId);
                client.callsById.remove(requestId);
                return;
            }

            boolean peerToPeer = event.getBoolean("peerToPeerCall");
            String toType = event.data != null ? event.data.getString("toType") : null;
            // Only the value "external", in any letter case, marks the call as external.
            boolean external = toType.equalsIgnoreCase("external");

            JSONArray iceServers = null;
            try {
                // A missing iceServers key is printed and rethrown, so the outer catch reports the
                // failure to the call.
                iceServers = (JSONArray) event.data.get("iceServers");
            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }

            LinkedList<IceServerInfo> listIceServer = new LinkedList<>();
            for (int i = 0; i < iceServers.length(); i++) {
                JSONObject jsonObject = iceServers.getJSONObject(i);
                // Every entry needs urls, username and credential; if any is missing, getString
                // throws and aborts the whole setup.
                IceServerInfo iceServerInfo = new IceServerInfo(jsonObject.getString("urls"), jsonObject.getString("username"), jsonObject.getString("credential"));
                listIceServer.add(iceServerInfo);
            }

            if (call != null) {
                call.peerToPeer = peerToPeer;
                call.signalingState = MilatroCall.SignalingState.CALLING;
                call.callId = callId;
                call.external = external;
                call.customData = customData;
                // The call is registered under callId before its session is created, so lookups by
                // callId find it from then on.
                client.callsByCallId.put(callId, call);
                call.callSession = new WebRtcCallSession(call, listIceServer, new CallSessionListener(call));
                call.callSession.createConnection(true);

                // Any status listener still held under this requestId is dropped once setup has
                // succeeded.
                SdkState.statusListeners.remove(requestId);

                if (call.callListener != null) {
                    // Phone-to-app calls report SIP 100 "Trying"; all other calls report -1 with
                    // an empty reason.
                    int sipCode = call.isPhoneToAppCall() ? 100 : -1;
                    String sipReason = call.isPhoneToAppCall() ? "Trying" : "";
                    call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", sipCode, sipReason);
                }
            }
        } catch (JSONException e) {
            // The pending call is told of the failure, and the cleanup below drops its entry.
            e.printStackTrace();
            // If no call matched, the failure goes unreported.
            MilatroCall call = client.callsById.get(requestId);
            if (call != null && call.callListener != null) {
                call.callListener.onError(call, -1, "Can not make a call.");
            }
        }

        // Reached on success, on a malformed reply, or when no pending call matched. A successful
        // call is now tracked in callsByCallId.
        client.callsById.remove(requestId);
    }
}
