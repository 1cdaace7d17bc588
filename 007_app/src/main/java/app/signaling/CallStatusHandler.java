/*
 * Turns a call status event into a signaling state on the matching call, running on the client's
 * executor. The numeric code picks a state plus a state label and a reason label. A 200 on a call
 * waiting for SDP also applies the SDP and ICE candidates stored under callId plus deviceId, then
 * starts the call. The listener then hears the new state, and any code of 400 or more ends the
 * call. The client maps callsByCallId, sdpMessages and pendingMessageQueues link this handler to
 * whatever code filled them.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.signal.NamedValue;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallStatusHandler extends RequestHandler {
    @Override
    public void handle(final MilatroClient client, SocketEvent response) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                response.parse();
                try {
                    String callId = response.data != null ? response.data.getString("callId") : null;
                    Integer code = response.data != null ? response.data.getInt("code") : null;
                    String deviceId = response.data != null ? response.data.optString("deviceId", "") : "";
                    String stateMessage;
                    String reasonMessage;
                    // The state starts at CALLING, so code 100 keeps it, and so does any unlisted
                    // code below 400; for example, code 101 falls to the default branch and stays
                    // CALLING with both labels empty.
                    MilatroCall.SignalingState state = MilatroCall.SignalingState.CALLING;
                    switch (code) {
                        case 100:
                            reasonMessage = "Trying";
                            stateMessage = "Calling";
                            break;
                        case 180:
                            reasonMessage = "Ringing";
                            stateMessage = "Ringing";
                            state = MilatroCall.SignalingState.RINGING;
                            break;
                        case 183:
                            reasonMessage = "Session Progress";
                            stateMessage = "Ringing";
                            state = MilatroCall.SignalingState.RINGING;
                            break;
                        case 200:
                            reasonMessage = "OK";
                            stateMessage = "Starting";
                            state = MilatroCall.SignalingState.ANSWERED;
                            break;
                        case 486:
                        case 603:
                            reasonMessage = "Busy Here";
                            stateMessage = "Busy Here";
                            state = MilatroCall.SignalingState.BUSY;
                            break;
                        default:
                            // Any other code of 400 or more, such as 404 or 500, becomes ENDED
                            // with an empty reason, because 486 and 603 were already taken as BUSY
                            // above.
                            if (code >= 400) {
                                reasonMessage = "";
                                stateMessage = "Ended";
                                state = MilatroCall.SignalingState.ENDED;
                                break;
                            }
                            reasonMessage = "";
                            stateMessage = "";
                    }
                    MilatroCall call = client.callsByCallId.get(callId);
                    if (call != null) {
                        // -1 means no reason code is passed for calls that are not app-to-phone;
                        // app-to-phone calls get the raw code instead, such as 180.
                        int localizedReason = -1;
                        if (call.isAppToPhoneCall()) {
                            localizedReason = code;
                        }
                        // The raw code is stored first; for a 200 on a call whose session is
                        // already ready, it is then replaced by 1000.
                        call.statusCode = code;
                        if (code == 200) {
                            call.deviceId = deviceId;
                            if (call.callSession.ready) {
                                call.statusCode = 1000;
                            }
                            // Only a call that was waiting for an SDP applies the stored remote
                            // description, drains the queued candidates and starts; without the
                            // flag, a 200 only records the device and status.
                            if (call.awaitingSdp) {
                                // apply the SDP and candidates stored for this call and device
                                String key = callId + deviceId;
                                NamedValue sdpResp = client.sdpMessages.get(key);
                                if (sdpResp != null) {
                                    try {
                                        call.callSession.setRemoteDescription(call, new JSONObject(sdpResp.value));
                                        // The stored SDP is removed only after the description was
                                        // set, so a JSON parse failure leaves the entry in the
                                        // map.
                                        client.sdpMessages.remove(key);
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // Candidates are added after the remote description and in queue
                                // order; a candidate that fails to parse is skipped, and the rest
                                // are still added.
                                if (call.hasPendingMessages) {
                                    LinkedBlockingQueue<NamedValue> pending = client.pendingMessageQueues.get(key);
                                    if (pending != null) {
                                        while (!pending.isEmpty()) {
                                            NamedValue candidate = pending.poll();
                                            try {
                                                call.callSession.addIceCandidate(new JSONObject(candidate.value));
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // P2P calls skip prepareMedia; startCall runs in both cases.
                                if (!call.isP2P()) {
                                    call.prepareMedia();
                                }
                                call.startCall();
                            }
                        }
                        // The state is stored before the listener runs, so a listener that reads
                        // call.signalingState sees the new value.
                        call.signalingState = state;
                        MilatroCall.MilatroCallListener callListener = call.callListener;
                        if (callListener != null) {
                            // Only app-to-phone calls receive the reason text; all other calls get
                            // an empty string.
                            callListener.onSignalingStateChange(call, state, stateMessage, localizedReason, call.isAppToPhoneCall() ? reasonMessage : "");
                        }
                        // The call ends after the listener has been told BUSY or ENDED, so the
                        // listener sees the reason before end(true) runs.
                        if (code == 486 || code == 603 || code >= 400) {
                            call.end(true);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
