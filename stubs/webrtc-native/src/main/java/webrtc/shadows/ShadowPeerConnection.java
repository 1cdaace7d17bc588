// Stand-in for WebRTC's native library: a peer connection that negotiates SDP and ICE in Java.
package webrtc.shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Offers and answers describe the local streams (an audio and, when sent or asked for, a video
 * m-line); setting a local description gathers one loopback host candidate; a remote description
 * brings the remote streams it names; once both descriptions and a remote candidate are in, ICE
 * connects. Callbacks come on a thread of their own, as the native library's do.
 */
@Implements(value = PeerConnection.class, isInAndroidSdk = false)
public class ShadowPeerConnection {
    /**
     * Static, so the callbacks of every peer connection in the process queue on this one thread in
     * submission order, unlike WebRTC, where each factory has its own signaling thread.
     */
    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    PeerConnection.Observer observer;
    PeerConnection.RTCConfiguration config;
    final List<MediaStream> localStreams = new ArrayList<>();
    final List<IceCandidate> remoteCandidates = new ArrayList<>();
    SessionDescription localDescription;
    SessionDescription remoteDescription;
    PeerConnection.IceConnectionState iceState = PeerConnection.IceConnectionState.NEW;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final int port = 40000 + (int) (Math.random() * 20000);

    @Implementation
    protected boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    @Implementation
    protected void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    @Implementation
    protected SessionDescription getLocalDescription() {
        return localDescription;
    }

    @Implementation
    protected SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    @Implementation
    protected void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        final String sdp = describe(wants(constraints, "OfferToReceiveVideo"), "actpass");
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    @Implementation
    protected void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        final SessionDescription offer = remoteDescription;
        signalingThread.execute(() -> {
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            } else {
                String sdp = describe(offer.description.contains("m=video"), "active");
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    @Implementation
    protected void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
            observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
            maybeConnect();
        });
    }

    @Implementation
    protected void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            // Only the leading "v=0" is checked; WebRTC parses the whole SDP and fails on any
            // malformed line.
            if (!description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("SessionDescription is NULL or malformed");
                return;
            }
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            MediaStream remote = remoteStream(description.description);
            if (remote != null) {
                observer.onAddStream(remote);
            }
            maybeConnect();
        });
    }

    @Implementation
    protected boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is only stored and counted toward connecting, and true is returned even
        // before a remote description is set, where WebRTC's returns false.
        signalingThread.execute(() -> {
            remoteCandidates.add(candidate);
            maybeConnect();
        });
        return true;
    }

    @Implementation
    protected void dispose() {
        signalingThread.execute(() -> {
            if (iceState != PeerConnection.IceConnectionState.CLOSED) {
                iceState = PeerConnection.IceConnectionState.CLOSED;
                observer.onIceConnectionChange(iceState);
            }
        });
    }

    private void maybeConnect() {
        if (iceState == PeerConnection.IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            // ICE passes from CHECKING to CONNECTED at once, without any connectivity check, as
            // soon as both descriptions and one remote candidate are present.
            iceState = PeerConnection.IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = PeerConnection.IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return Boolean.parseBoolean(pair.getValue());
                }
            }
        }
        return false;
    }

    /** SDP for the local streams, with a video m-line when there is video to send or receive. */
    private String describe(boolean receiveVideo, String setup) {
        boolean sendVideo = false;
        StringBuilder audioMsid = new StringBuilder();
        StringBuilder videoMsid = new StringBuilder();
        for (MediaStream stream : localStreams) {
            String streamId = ((ShadowMediaStream) Shadow.extract(stream)).id;
            for (AudioTrack track : stream.audioTracks) {
                audioMsid.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sendVideo = true;
                videoMsid.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
            }
        }
        boolean video = sendVideo || receiveVideo;
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(ufrag.hashCode()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("a=group:BUNDLE 0").append(video ? " 1 video" : "").append("\r\n");
        // Each m-line carries a single codec, opus for audio and VP8 for video, where WebRTC's
        // offers and answers list several codecs.
        sdp.append(mline("audio", 0, "111 opus/48000/2", setup)).append(audioMsid);
        if (video) {
            sdp.append(mline("video", 1, "96 VP8/90000", setup)).append(videoMsid);
        }
        return sdp.toString();
    }

    private String mline(String kind, int mid, String codec, String setup) {
        String pt = codec.substring(0, codec.indexOf(' '));
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + pt + "\r\nc=IN IP4 0.0.0.0\r\na=mid:" + mid
                + "\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + ufrag + ufrag + ufrag + "\r\na=setup:" + setup
                + "\r\na=sendrecv\r\na=rtpmap:" + codec + "\r\n";
    }

    /** The remote stream an SDP names in its msid lines, with its tracks; null when it names none. */
    private static MediaStream remoteStream(String sdp) {
        MediaStream stream = null;
        String kind = "";
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                if (stream == null) {
                    stream = new MediaStream(ShadowPeerConnectionFactory.handles.incrementAndGet());
                    ((ShadowMediaStream) Shadow.extract(stream)).id = ids[0];
                }
                if (kind.equals("audio")) {
                    AudioTrack track = new AudioTrack(ShadowPeerConnectionFactory.handles.incrementAndGet());
                    ShadowMediaStreamTrack.init(track, ids[1], "audio");
                    stream.audioTracks.add(track);
                } else {
                    VideoTrack track = new VideoTrack(ShadowPeerConnectionFactory.handles.incrementAndGet());
                    ShadowMediaStreamTrack.init(track, ids[1], "video");
                    stream.videoTracks.add(track);
                }
            }
        }
        return stream;
    }
}
