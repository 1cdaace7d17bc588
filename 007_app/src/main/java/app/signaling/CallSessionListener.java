/*
 * Bridges a WebRTC session's callbacks to the signalling socket and to the call's listener. Local
 * SDP and ICE candidates are wrapped as CALL_SDP_CANDIDATE events that carry the call id, a new
 * request id and a type of sdp or candidate, then queued on the client's socket. ICE connection
 * changes and an added remote stream update the call and are passed to its listener, which may be
 * null.
 */
package app.signaling;

import app.signal.IceCandidateInfo;
import app.socket.RequestType;
import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.call.LocalSdp;
import com.milatro.call.MilatroCall;
import com.milatro.call.WebRtcCallSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Sends a call's local SDP and ICE candidates to the server and reports its media to the call
 * listener.
 */
public final class CallSessionListener implements WebRtcCallSession.CallListener {
    public final MilatroCall call;
    public final MilatroClient client;

    public CallSessionListener(MilatroCall call) {
        this.call = call;
        this.client = call.client;
    }

    @Override
    public void onLocalDescription(LocalSdp localSdp) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdp", localSdp.description);
            // The SDP type is written as a lowercase string; an SDP of any other type is sent with
            // no type key.
            if (localSdp.type == LocalSdp.SdpType.OFFER) {
                jsonObject.put("type", "offer");
            } else if (localSdp.type == LocalSdp.SdpType.ANSWER) {
                jsonObject.put("type", "answer");
            } else if (localSdp.type == LocalSdp.SdpType.PRANSWER) {
                jsonObject.put("type", "pranswer");
            }
            SocketEvent req = new SocketEvent(RequestType.CALL_SDP_CANDIDATE);
            req.put("callId", call.callId);
            req.put("data", jsonObject);
            // The increment and the read happen under one lock, so no other code holding
            // counterLock can change the counter between them.
            synchronized (SdkState.counterLock) {
                SdkState.requestCounter++;
                req.put("requestId", SdkState.requestCounter);
            }
            req.put("type", "sdp");

            // A JSONException skips this line, so a frame that failed to build is never sent.
            client.socket.enqueue(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidate(IceCandidateInfo candidate) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdpMid", candidate.sdpMid);
            jsonObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
            jsonObject.put("candidate", candidate.sdp);
            SocketEvent req = new SocketEvent(RequestType.CALL_SDP_CANDIDATE);
            req.put("callId", call.callId);
            synchronized (SdkState.counterLock) {
                SdkState.requestCounter++;
                req.put("requestId", SdkState.requestCounter);
            }
            req.put("type", "candidate");
            req.put("data", jsonObject);
            client.socket.enqueue(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceConnectionChange(String peerId,
                                      IceConnectionState state) {
        if (state == IceConnectionState.CONNECTED) {
            int callStatus = call.getCallStatus();
            // Only a call answered with status 200 gets its delay set to 1000; the listener hears
            // CONNECTED whatever the status is.
            if (callStatus == 200) {
                call.delay = 1000;
            }
            if (call.callListener != null) {
                call.callListener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
            }
        }
        // ICE states other than CONNECTED and DISCONNECTED are not reported.
        if (state == IceConnectionState.DISCONNECTED && call.callListener != null) {
            call.callListener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        call.remoteStream = stream;
        if (call.callListener != null) {
            call.callListener.onRemoteStream(call);
        }
        // Audio is set from isMute once remote media arrives, so a mute chosen before the session
        // existed still applies.
        call.callSession.setAudioEnabled(call.isMute());
    }
}
