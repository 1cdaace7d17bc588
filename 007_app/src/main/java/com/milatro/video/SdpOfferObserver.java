package com.milatro.video;

import app.signal.IceCandidateInfo;
import app.socket.RequestType;
import app.socket.SocketEvent;
import app.state.SdkState;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Negotiation of a room track's peer connection. With local true it sets the offer it created as
 * the local description and sends it to the media server; with local false it watches the server's
 * answer being applied. Once both descriptions are set, buffered ICE candidates are applied.
 */
public class SdpOfferObserver implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean local;

    public SdpOfferObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        if (track.peerConnection == null) {
            return;
        }
        track.peerConnection.setLocalDescription(this, description);
        int requestId = SdkState.nextRequestId();
        SocketEvent event = new SocketEvent(RequestType.VIDEO_ENDPOINT_CANDIDATE);
        event.put("requestId", requestId);
        event.put("serverTrackId", track.getId());
        event.put("serverPcId", track.sessionId);
        event.put("localTrackId", track.callId);
        event.put("roomId", track.getRoomId());
        event.put("isLocal", track.isLocal());
        JSONObject sdp = new JSONObject();
        try {
            sdp.put("type", description.type.canonicalForm());
            sdp.put("sdp", description.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        event.put("data", sdp);
        if (track.client != null && track.client.socket != null) {
            track.client.socket.enqueue(event);
        }
    }

    @Override
    public void onSetSuccess() {
        synchronized (track) {
            if (local) {
                track.localDescriptionSet = true;
            } else {
                track.remoteDescriptionSet = true;
            }
            if (track.localDescriptionSet && track.remoteDescriptionSet) {
                while (!track.pendingCandidates.isEmpty()) {
                    track.applyIceCandidate(track.pendingCandidates.poll());
                }
            }
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
