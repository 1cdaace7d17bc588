/*
 * Forwards WebRTC peer connection events for one call to the CallListener of that call's session,
 * which is looked up again on each event. Only ICE connection changes, new ICE candidates and
 * added streams are passed on, and the other callbacks do nothing. If the call has no session, or
 * the session has no listener, the event is dropped without error.
 */
package com.milatro.call;

import app.signal.IceCandidateInfo;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Passes the peer connection events of a one-to-one call to its session's CallListener.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {
    public final MilatroCall call;

    public PeerConnectionObserver(MilatroCall call) {
        this.call = call;
    }

    /**
     * Reads call.callSession on every event instead of keeping it, so a session set or cleared
     * after construction is seen; returns null when there is none.
     */
    private WebRtcCallSession.CallListener listener() {
        WebRtcCallSession session = call.callSession;
        return session != null ? session.listener : null;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        WebRtcCallSession.CallListener listener = listener();
        if (listener != null) {
            // Maps the WebRTC state to the listener's enum by constant name, so both enums must
            // declare the same names; a name the listener enum lacks makes valueOf throw
            // IllegalArgumentException.
            listener.onIceConnectionChange(call.getCallId(), WebRtcCallSession.CallListener.IceConnectionState.valueOf(state.name()));
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        WebRtcCallSession.CallListener listener = listener();
        if (listener != null) {
            listener.onIceCandidate(new IceCandidateInfo(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
        WebRtcCallSession.CallListener listener = listener();
        if (listener != null) {
            listener.onAddStream(stream);
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
