/*
 * Relays WebRTC peer-connection events for one video track to the server and to the track's
 * listener. ICE connection changes and local ICE candidates each become a socket event. Each event
 * carries a fresh request id from the shared SdkState counter, plus the track's ids, room and
 * local flag. When a stream arrives, it is stored on the track and the listener is told. The
 * remaining callbacks act on nothing beyond evaluating their state argument.
 */
package com.milatro.video;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import app.state.SdkState;
import app.socket.RequestType;
import app.socket.SocketEvent;

public class TrackPeerObserver implements PeerConnection.Observer {

    /**
     * The track whose ids, room, client socket and listener the events use; it is public and
     * non-final, so later callbacks report for whatever track it holds at that moment.
     */
    public MilatroVideoTrack track;

    public TrackPeerObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        // the state is only evaluated, its text is not used
        signalingState.toString();
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // the state is only evaluated, its text is not used
        iceConnectionState.toString();
        // gửi socket event
        final MilatroVideoTrack _track = track;

        int reqId;

        // The lock makes the pre-increment atomic against other users of the shared counter, so
        // each request gets a distinct id: a counter at 41 gives this event 42.
        synchronized (SdkState.counterLock) {
            reqId = ++SdkState.requestCounter;
        }

        SocketEvent iceEState = new SocketEvent(RequestType.VIDEO_ROOM_MEDIA_STATE);
        iceEState.put("requestId", reqId);
        iceEState.put("serverTrackId", _track.getId());

        String serverState = "";

        // Maps each WebRTC state to the name sent to the server; a state not listed here keeps the
        // initial value of serverState.
        switch (iceConnectionState) {
            case NEW:
                serverState = "RTCIceConnectionStateNew";
                break;
            case CHECKING:
                serverState = "RTCIceConnectionStateChecking";
                break;
            case CONNECTED:
                serverState = "RTCIceConnectionStateConnected";
                break;
            case COMPLETED:
                serverState = "RTCIceConnectionStateCompleted";
                break;
            case FAILED:
                serverState = "RTCIceConnectionStateFailed";
                break;
            case DISCONNECTED:
                serverState = "RTCIceConnectionStateDisconnected";
                break;
            case CLOSED:
                serverState = "RTCIceConnectionStateClosed";
                break;
        }

        iceEState.put("state", serverState);
        iceEState.put("serverPcId", _track.sessionId);
        iceEState.put("localId", _track.callId);
        iceEState.put("roomId", _track.getRoomId());
        iceEState.put("isLocal", _track.isLocal());

        // Without a client or socket the event is dropped, but the listener below is still told.
        if (_track.client != null && _track.client.socket != null)
            _track.client.socket.enqueue(iceEState);

        // The listener hears only CONNECTED and DISCONNECTED; CHECKING, COMPLETED, FAILED and
        // CLOSED reach only the server.
        if (_track.listener != null) {
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED)
                _track.listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED)
                _track.listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        // the state is only evaluated, its text is not used
        iceGatheringState.toString();
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // gửi socket event
        final String sdpMid = iceCandidate.sdpMid;
        final int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        final String sdp = iceCandidate.sdp;

        int reqId;

        synchronized (SdkState.counterLock) {
            reqId = ++SdkState.requestCounter;
        }

        final MilatroVideoTrack _track = track;
        // As in onIceConnectionChange, a track without a client or open socket drops the
        // candidate below.
        final MilatroClient _client = _track.client;

        // Carries the same track, session and room fields as the media-state event but no localId,
        // with the candidate nested under data.
        final SocketEvent iceCandidateEvent = new SocketEvent(RequestType.VIDEO_ENDPOINT_CANDIDATE);
        iceCandidateEvent.put("requestId", reqId);
        iceCandidateEvent.put("serverTrackId", _track.getId());
        iceCandidateEvent.put("serverPcId", _track.sessionId);
        iceCandidateEvent.put("roomId", _track.getRoomId());
        iceCandidateEvent.put("isLocal", _track.isLocal());

        JSONObject candidate = new JSONObject();

        // If a put throws, the trace is printed and the event is still sent with whatever fields
        // were added so far.
        try {
            candidate.put("sdpMid", sdpMid);
            candidate.put("sdpMLineIndex", sdpMLineIndex);
            candidate.put("candidate", sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        iceCandidateEvent.put("data", candidate);

        if (_client != null && _client.socket != null) {
            _client.socket.enqueue(iceCandidateEvent);
        }
    }

    /**
     * Removed candidates are not reported to the server.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Stored before notifying, so the listener can read the stream from the track.
        track.mediaStream = mediaStream;

        if (track.listener != null)
            track.listener.onMediaAvailable();
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }
}
