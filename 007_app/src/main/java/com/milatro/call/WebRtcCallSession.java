/*
 * Owns one call's WebRTC peer connection and the local media feeding it. createConnection
 * initializes the factory and EGL context and builds a local stream with audio, plus video when
 * the call is a video call and a camera is found. It then creates the peer connection and, when
 * asked, an offer. Remote descriptions and ICE candidates arrive as JSON through
 * setRemoteDescription and addIceCandidate, while SdpSetObserver tracks which descriptions are set
 * and requests the answer. The factory, EGL objects, sources, capturer and executor are static, so
 * every session shares and overwrites them, and dispose(true) releases them for all.
 */
package com.milatro.call;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.media.MediaConstraintsUtil;
import app.signal.IceCandidateInfo;
import app.signal.IceServerInfo;
import app.signal.LocalSdpObserver;
import app.text.StringBuilders;

public class WebRtcCallSession {
    /**
     * Session events; onLocalDescription is called by SdpSetObserver after a local description is
     * set.
     */
    public interface CallListener {
        enum IceConnectionState {
            NEW,
            CHECKING,
            CONNECTED,
            COMPLETED,
            FAILED,
            DISCONNECTED,
            CLOSED
        }

        void onAddStream(MediaStream stream);

        void onLocalDescription(LocalSdp description);

        void onIceCandidate(IceCandidateInfo candidate);

        void onIceConnectionChange(String remotePeerId, IceConnectionState newState);
    }

    /**
     * Shared by every session: each createConnection replaces these, and dispose(true) frees them,
     * so one session's teardown affects any other session still using them.
     */
    public static EglBase eglBase;
    /**
     * Null until a session is constructed; each constructor replaces it with its client's
     * executor, and setAudioEnabled and SdpSetObserver post work to it.
     */
    public static ScheduledExecutorService executor = null;
    public static PeerConnectionFactory peerConnectionFactory;
    public static VideoSource videoSource;
    public static AudioSource audioSource;
    public static VideoCapturer videoCapturer;
    public static EglBase.Context eglContext;

    public Context context;
    public LinkedList<IceServerInfo> iceServers;
    public PeerConnection peerConnection;
    public MediaConstraints sdpConstraints;
    public MediaStream localStream;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    /**
     * An instance field, unlike the static capturer it is paired with.
     */
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Read by SdpSetObserver after a successful local set and passed to the listener.
     */
    public SessionDescription sessionDescription;

    /**
     * Set at the start of createConnection; dispose does nothing unless it is true, so a second
     * dispose call has no effect.
     */
    public boolean initialized = false;

    public MilatroCall call;
    public CallListener listener = null;

    public boolean ready = false;

    /**
     * Takes the context and the static executor from the call, replacing any executor an earlier
     * session set; no WebRTC objects exist until createConnection runs.
     */
    public WebRtcCallSession(MilatroCall call, LinkedList<IceServerInfo> iceServers, CallListener listener) {
        this.call = call;
        this.context = call.getContext();
        this.listener = listener;
        this.iceServers = iceServers;
        executor = call.getClient().getExecutor();
    }

    /**
     * Builds one IceServer per entry, passing urls, username and credential as uri, username and
     * password. An empty list gives an empty list.
     */
    public static LinkedList<PeerConnection.IceServer> toIceServers(LinkedList<IceServerInfo> iceServerInfos) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        for (IceServerInfo iceServerInfo : iceServerInfos) {
            iceServers.add(new PeerConnection.IceServer(iceServerInfo.urls, iceServerInfo.username, iceServerInfo.credential));
        }
        return iceServers;
    }

    /**
     * Must run before setRemoteDescription, addIceCandidate or switchMedia, which all use
     * peerConnection.
     */
    public void createConnection(final boolean receivingCall) {
        initialized = true;
        final boolean videoCall = call.isVideoCall();
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                        .createInitializationOptions();
        // Global initialization has to come before the factory is built; here it runs again on
        // every call.
        PeerConnectionFactory.initialize(initializationOptions);
        // A single EGL context serves the encoder and decoder factories and the capture helper;
        // video calls also give it to the call.
        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();
        DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                new DefaultVideoEncoderFactory(eglContext, /* enableIntelVp8Encoder */false, /* enableH264HighProfile */false);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                new DefaultVideoDecoderFactory(eglContext);
        peerConnectionFactory =
                PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(defaultVideoEncoderFactory)
                        .setVideoDecoderFactory(defaultVideoDecoderFactory)
                        .createPeerConnectionFactory();
        // Echo cancellation, gain control, high-pass filtering and noise suppression are
        // mandatory, and audio mirroring is off.
        MediaConstraints audioConstraints = new MediaConstraints();
        MediaConstraintsUtil.addKeyValuePair("googEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googHighpassFilter", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintsUtil.addKeyValuePair("googAudioMirroring", "false", audioConstraints.mandatory);
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        // Each id adds the millisecond clock to a fixed prefix; a clock of 12345 gives
        // "ARDAMS12345".
        String streamId = StringBuilders.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString();
        localStream = peerConnectionFactory.createLocalMediaStream(streamId);
        String mediaStreamLabel = StringBuilders.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString();
        audioTrack = peerConnectionFactory.createAudioTrack(mediaStreamLabel, audioSource);
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);
        // Only video calls look for a camera; if none is found the capturer is null and the call
        // goes on with audio only.
        if (videoCall) {
            videoCapturer = createCameraCapturer(context);
        }
        if (videoCall && videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());

            // Capture size follows call.videoQuality: 1 gives 1280x720, 2 gives 1920x1080, and any
            // other value, such as 0 or 5, keeps 800x480.
            int width = 800;
            int height = 480;

            switch (call.videoQuality) {
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
                default:
                    break;
            }

            // The capturer is initialized with the helper and the source's observer before
            // startCapture asks for 30 frames per second.
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, /* fps */30);
            String videoTrackId = StringBuilders.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString();
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            call.eglBaseContext = eglContext;
        }

        // The call and its listener get the local stream before the peer connection exists.
        call.localStream = localStream;
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        MilatroCall currentCall = this.call;
        LocalSdpObserver localSdpObserver =
                new LocalSdpObserver(true, currentCall);
        PeerConnectionObserver observer =
                new PeerConnectionObserver(currentCall);
        LinkedList<PeerConnection.IceServer> iceServers = WebRtcCallSession.toIceServers(this.iceServers);
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // App-to-phone calls use MAXCOMPAT bundling; all other calls use BALANCED.
        if (call.isAppToPhoneCall()) {
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }

        // RTP and RTCP share one port, gathering keeps running after the first candidates, and TCP
        // candidates are not gathered.
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, observer);
        call.peerConnectionCreated = true;
        // The local stream is attached before any offer, so the offer describes its tracks.
        peerConnection.addStream(localStream);

        // An offer is made here only when receivingCall is true; otherwise the session waits for a
        // remote offer, and setting it makes SdpSetObserver create an answer.
        if (receivingCall) {
            sdpConstraints = new MediaConstraints();
            MediaConstraintsUtil.addKeyValuePair("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (videoCall) {
                MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }

            peerConnection.createOffer(localSdpObserver, sdpConstraints);
        }
    }

    /**
     * false releases only this peer connection and keeps the shared objects for other sessions;
     * true also frees the audio source, then the capturer (capture stopped first), the video
     * source, this session's helper, the factory, and EGL last.
     */
    public void dispose(boolean disposeGlobalConnection) {
        if (!initialized) {
            return;
        }
        initialized = false;

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (disposeGlobalConnection) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }

            eglContext = null;
        }
    }

    /**
     * Makes two passes, front-facing devices first and then the rest, and returns the first
     * non-null capturer, or null if none is created. With device "0" at the back and "1" at the
     * front, "1" is tried first.
     */
    public static VideoCapturer findCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Uses the Camera2 API when the device supports it; otherwise Camera1 with texture capture on.
     */
    public static VideoCapturer createCameraCapturer(Context context) {
        if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
            return findCameraCapturer(new Camera2Enumerator(context.getApplicationContext()));
        } else {
            return findCameraCapturer(new Camera1Enumerator(true));
        }
    }

    /**
     * Posted to the shared executor, it applies the inverse: true disables the audio track and
     * false enables it, in line with switchMedia, which enables audio when the call is not muted.
     */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (audioTrack != null) {
                    audioTrack.setEnabled(!enable);
                }
            }
        });
    }

    /**
     * The type may be a digit or a name, in any case: "0"/"offer", "1"/"pranswer", "2"/"answer";
     * anything else, such as "3", counts as an offer. Only offers set submitAnswer, so an answer
     * follows only after a remote offer is set.
     */
    public void setRemoteDescription(MilatroCall currentCall, JSONObject json) {
        try {
            String strType = json.getString("type");
            String sdp = json.getString("sdp");
            boolean submitAnswer = false;
            LocalSdp.SdpType type = LocalSdp.SdpType.OFFER;
            if (strType.equalsIgnoreCase("0") || strType.equalsIgnoreCase("offer")) {
                type = LocalSdp.SdpType.OFFER;
            } else if (strType.equalsIgnoreCase("1") || strType.equalsIgnoreCase("pranswer")) {
                type = LocalSdp.SdpType.PRANSWER;
            } else if (strType.equalsIgnoreCase("2") || strType.equalsIgnoreCase("answer")) {
                type = LocalSdp.SdpType.ANSWER;
            }

            SessionDescription.Type sdType;
            if (type == LocalSdp.SdpType.OFFER) {
                submitAnswer = true;
                sdType = SessionDescription.Type.OFFER;
            } else if (type == LocalSdp.SdpType.PRANSWER) {
                sdType = SessionDescription.Type.PRANSWER;
            } else if (type == LocalSdp.SdpType.ANSWER) {
                sdType = SessionDescription.Type.ANSWER;
            } else {
                sdType = SessionDescription.Type.OFFER;
            }
            SdpObserver sdpObserver = new SdpSetObserver(false, submitAnswer, currentCall);
            SessionDescription sessionDescription = new SessionDescription(sdType, sdp);
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks whether the call's local and remote descriptions are set, as before a new negotiation.
     */
    public void setSdpReady(boolean localSet, boolean remoteSet) {
        // Clearing both flags makes the next pair of successful sets drain the queued candidates
        // again.
        call.localSdpSet = localSet;
        call.remoteSdpSet = remoteSet;
    }

    /**
     * Expects sdpMid, sdpMLineIndex and candidate keys; SdpSetObserver calls this for each queued
     * candidate. Any failure is printed and that candidate is dropped.
     */
    public void addIceCandidate(JSONObject json) {
        try {
            String key = json.getString("sdpMid");
            int index = json.getInt("sdpMLineIndex");
            String value = json.getString("candidate");
            IceCandidate iceCandidate = new IceCandidate(key, index, value);
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param submitOffer  Có gửi sdp offer mới không
     * @param enableVideo  Có bật camera không
     */

    public void switchMedia(boolean submitOffer, boolean enableVideo) {
        // Rebuilds the local stream: the old one is detached from the peer connection before it is
        // disposed, then a new stream gets a fresh audio track on the shared audio source, enabled
        // unless the call is muted.
        call.eglBaseContext = eglContext;

        peerConnection.removeStream(localStream);
        localStream.dispose();
        String streamId = StringBuilders.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString();
        localStream = peerConnectionFactory.createLocalMediaStream(streamId);
        String mediaStreamLabel = StringBuilders.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString();
        audioTrack = peerConnectionFactory.createAudioTrack(mediaStreamLabel, audioSource);
        audioTrack.setEnabled(!call.isMute());
        localStream.addTrack(audioTrack);

        // A new capturer, helper and video source replace the shared ones, using the same
        // videoQuality sizes as createConnection (quality 2 captures 1920x1080). The call is then
        // marked as a video call.
        if (enableVideo) {
            videoCapturer = createCameraCapturer(context);
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());

            int width = 800;
            int height = 480;

            switch (call.videoQuality) {
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
                default:
                    break;
            }

            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, /* fps */30);
            String videoTrackId = StringBuilders.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString();
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            call.setVideoCall(true);

            call.localStream = localStream;
        }

        // The new stream is attached before the listener hears of it and before any offer.
        peerConnection.addStream(localStream);
        MilatroCall currentCall = this.call;
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        // submitOffer creates a fresh offer, and its video receive flag follows enableVideo, not
        // the call's earlier video state.
        if (submitOffer) {
            sdpConstraints = new MediaConstraints();
            MediaConstraintsUtil.addKeyValuePair("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (enableVideo) {
                MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }

            LocalSdpObserver localSdpObserver =
                    new LocalSdpObserver(true, currentCall);
            peerConnection.createOffer(localSdpObserver, sdpConstraints);
        }
    }
}
