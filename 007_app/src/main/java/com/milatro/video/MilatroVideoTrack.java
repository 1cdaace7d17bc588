/*
 * Holds the WebRTC state for one media track, whether local or remote: capture objects, renderers,
 * a peer connection and a queue of buffered ICE candidates. startScreenCapture builds a local
 * screen stream, and connect then creates the peer connection, adds that stream when publishing,
 * and starts an offer through SdpOfferObserver. Incoming candidates pass through
 * queueIceCandidate, which applies them only once both description flags are true. The render
 * methods draw either the local track or the first remote stream track, and release disposes what
 * was created, touching capture-side objects only for local tracks.
 */
package com.milatro.video;

import android.content.Context;

import app.media.MediaConstraintsUtil;

import app.signal.IceCandidateInfo;
import app.signal.CameraSwitchListener;
import app.state.SdkState;
import app.state.MilatroRequests;

import com.milatro.MilatroClient;
import com.milatro.call.WebRtcCallSession;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MilatroVideoTrack {
    public String trackId;
    public String roomId;
    public String userId;
    public String callId;
    public String sessionId;
    /**
     * These two flags are read only by queueIceCandidate and are never set inside this class, so
     * code outside must set both before buffered candidates are applied.
     */
    public boolean localDescriptionSet;
    public boolean remoteDescriptionSet;
    public MilatroClient client;
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public boolean screenCapture = false;
    public boolean extraFlag = false;
    /**
     * A FIFO buffer for candidates that arrive before both descriptions are set; queueIceCandidate
     * drains it in arrival order.
     */
    public LinkedBlockingQueue<IceCandidateInfo> pendingCandidates = new LinkedBlockingQueue<>();

    public String getId() {
        return trackId;
    }

    public boolean audioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    public void setScreenCapture(boolean screenCapture) {
        this.screenCapture = screenCapture;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Created by connect and nulled by release; applyIceCandidate uses it with no null check, so
     * connect must run before any candidate is applied.
     */
    public PeerConnection peerConnection;

    public MediaStream mediaStream;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public SurfaceViewRenderer surfaceView;
    public TextureViewRenderer textureView;

    /**
     * Set by startScreenCapture or connect; only renderView(boolean) and renderView2() check it
     * for null.
     */
    public RtcHelper rtcHelper;

    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;

    public Listener listener;

    /**
     * Chooses whether rendering uses the videoTrack field or the first track of mediaStream, and
     * whether release disposes the capturer, video source and texture helper.
     */
    public boolean local;

    public TrackType trackType = TrackType.CAMERA;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    /**
     * Each call creates a new stream and track, with the current millisecond time appended to
     * their labels so repeated calls get distinct ids. The capturer must be initialized with the
     * source's capturer observer before startCapture, which runs at the given size and 30 fps. The
     * created objects are kept in fields so release can dispose them, but only when local is true.
     */
    public void startScreenCapture(Context context, VideoDimensions dimensions, ScreenCapturerAndroid videoCapturer) {
        rtcHelper = RtcHelper.getInstance(context);
        mediaStream = RtcHelper.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        SurfaceTextureHelper surfaceHelper = SurfaceTextureHelper.create("CaptureScreenThread", RtcHelper.eglContext);
        VideoSource videoSource = RtcHelper.factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
        videoCapturer.startCapture(dimensions.width, dimensions.height, 30);
        VideoTrack videoTrack = RtcHelper.factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
        this.videoTrack = videoTrack;
        this.videoSource = videoSource;
        this.videoCapturer = videoCapturer;
        this.surfaceTextureHelper = surfaceHelper;
        mediaStream.addTrack(videoTrack);
    }

    /**
     * Disposal order: peer connection, renderers, then the audio source, which is disposed for
     * remote tracks as well. The capturer is stopped before it is disposed. If stopCapture is
     * interrupted, the exception is rethrown unchecked and the disposals after it in this call do
     * not run.
     */
    public void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (surfaceView != null) {
            surfaceView.release();
            surfaceView = null;
        }
        if (textureView != null) {
            textureView.release();
            textureView = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (local) {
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
        }
    }

    /**
     * Lazily creates one renderer and returns the same instance afterwards; the context is used
     * only on the first call. getView2 does the same for the texture renderer.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (surfaceView == null) {
            surfaceView = new SurfaceViewRenderer(context);
        }
        return surfaceView;
    }

    public TextureViewRenderer getView2(Context context) {
        if (textureView == null) {
            textureView = new TextureViewRenderer(context);
        }
        return textureView;
    }

    /**
     * A local track renders the videoTrack field; a remote one renders the first video track of
     * mediaStream, and nothing is drawn while that list is empty. The scaling is always
     * aspect-fit.
     */
    public void renderView(boolean mirror) {
        if (rtcHelper != null && surfaceView != null) {
            if (local) {
                rtcHelper.renderVideo(videoTrack, surfaceView, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                rtcHelper.renderVideo(mediaStream.videoTracks.get(0), surfaceView, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            }
        }
    }

    public void renderView2() {
        if (rtcHelper != null && textureView != null) {
            if (local) {
                rtcHelper.renderVideo(videoTrack, textureView, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                rtcHelper.renderVideo(mediaStream.videoTracks.get(0), textureView, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            }
        }
    }

    /**
     * Unlike the one-argument overload, this does not check rtcHelper or the renderer, so the view
     * must already exist and rtcHelper must have been set by connect or startScreenCapture.
     */
    public void renderView(boolean mirror, MilatroVideo.ScalingType scalingType) {
        if (local) {
            rtcHelper.renderVideo(videoTrack, surfaceView, mirror, scalingType);
        } else if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
            rtcHelper.renderVideo(mediaStream.videoTracks.get(0), surfaceView, mirror, scalingType);
        }
    }

    public void renderView2(MilatroVideo.ScalingType scalingType) {
        if (local) {
            rtcHelper.renderVideo(videoTrack, textureView, scalingType);
        } else if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
            rtcHelper.renderVideo(mediaStream.videoTracks.get(0), textureView, scalingType);
        }
    }

    /**
     * Changes only the local track's enabled state and is a no-op when no audio track exists;
     * mute(true) disables the track. The server is told separately by sendAudioEnableNotification.
     */
    public void mute(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    public void enableVideo(boolean enable) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    /**
     * Does nothing when the capturer is absent or is not a camera capturer, such as a screen
     * capturer; in that case the listener is never called.
     */
    public void switchCamera(final StatusListener listener) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
            capturer.switchCamera(new CameraSwitchListener(listener));
        }
    }

    /**
     * The shared counter is incremented under its lock so concurrent callers get distinct ids. The
     * listener is registered under that id before the request is sent, so a reply can find it.
     * Code 1 marks audio, matching MediaType.AUDIO.
     */
    public void sendAudioEnableNotification(boolean enabled, StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.enableDisableAudioVideo(client, requestId, roomId, 1, enabled, trackId);
    }

    /**
     * Same flow as the audio notification, but with code 2 for video, matching MediaType.VIDEO.
     */
    public void sendVideoEnableNotification(boolean enabled, StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.enableDisableAudioVideo(client, requestId, roomId, 2, enabled, trackId);
    }

    /**
     * Same as the one-argument switchCamera, but passes the target device name to the capturer.
     */
    public void switchCamera(final StatusListener listener, String deviceName) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
            capturer.switchCamera(new CameraSwitchListener(listener), deviceName);
        }
    }

    public void publish(Context context) {
        connect(context, true);
    }

    public void subscribe(Context context) {
        connect(context, false);
    }

    /**
     * The peer connection is created while holding the shared helper's lock. When publishing,
     * mediaStream must already be set, for example by startScreenCapture. Both publish and
     * subscribe create an offer. Receive constraints follow the flags; for example, audioEnabled
     * false, videoEnabled false and screenCapture true give OfferToReceiveAudio false and
     * OfferToReceiveVideo true.
     */
    public final void connect(Context context, boolean publish) {
        List<PeerConnection.IceServer> iceServers = WebRtcCallSession.toIceServers(MilatroVideo.iceServers);
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        // Continual gathering keeps producing candidates after the first round, and disabling TCP
        // candidates leaves only non-TCP ones to be gathered.
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcHelper = RtcHelper.getInstance(context);
        TrackPeerObserver observer = new TrackPeerObserver(this);
        synchronized (rtcHelper) {
            peerConnection = RtcHelper.factory.createPeerConnection(config, observer);
        }
        if (publish) {
            peerConnection.addStream(mediaStream);
        }
        MediaConstraints mediaConstraints = new MediaConstraints();
        if (audioEnabled) {
            MediaConstraintsUtil.addKeyValuePair("OfferToReceiveAudio", "true", mediaConstraints.mandatory);
        } else {
            MediaConstraintsUtil.addKeyValuePair("OfferToReceiveAudio", "false", mediaConstraints.mandatory);
        }
        if (videoEnabled || screenCapture) {
            MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "true", mediaConstraints.mandatory);
        } else {
            MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "false", mediaConstraints.mandatory);
        }
        peerConnection.createOffer(new SdpOfferObserver(this, true), mediaConstraints);
    }

    // Candidates are buffered until both session descriptions are set.
    public synchronized void queueIceCandidate(IceCandidateInfo candidate) {
        // The backlog is drained before the new candidate so that candidates are added in the
        // order they arrived. Both methods synchronize on this object, so a drain cannot
        // interleave with another queue call; the nested call re-enters the same monitor.
        if (remoteDescriptionSet && localDescriptionSet) {
            while (!pendingCandidates.isEmpty()) {
                applyIceCandidate(pendingCandidates.poll());
            }

            applyIceCandidate(candidate);
        } else {
            pendingCandidates.add(candidate);
        }
    }

    public synchronized void applyIceCandidate(IceCandidateInfo candidateInfo) {
        // Builds the WebRTC candidate from the mid, the m-line index and the SDP string carried in
        // the info object.
        IceCandidate candidate = new IceCandidate(candidateInfo.sdpMid, candidateInfo.sdpMLineIndex, candidateInfo.sdp);
        peerConnection.addIceCandidate(candidate);
    }

    /**
     * Callbacks for media availability and state changes; this class only stores the listener and
     * never invokes it.
     */
    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState state);
    }

    /**
     * A plain holder of track options; audio, video and screen default to false and the dimensions
     * to null until set.
     */
    public static class Options {
        private boolean audio;
        private boolean video;
        private boolean screen;
        private VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return audio;
        }

        public void audio(boolean enabled) {
            audio = enabled;
        }

        public boolean videoEnabled() {
            return video;
        }

        public void video(boolean enabled) {
            video = enabled;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public void screen(boolean isScreen) {
            screen = isScreen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public void videoDimensions(VideoDimensions dimensions) {
            videoDimensions = dimensions;
        }
    }

    /**
     * Each value carries a short code: CAMERA 0, SCREEN 1, PLAYER 2.
     */
    public enum TrackType {
        CAMERA(0),
        SCREEN(1),
        PLAYER(2);

        private final short value;

        TrackType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaType {
        AUDIO(1),
        VIDEO(2);

        private final short value;

        MediaType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 2 maps to VIDEO; every other value, including unknown ones such as 5, falls back to
         * AUDIO.
         */
        public static MediaType getType(int value) {
            switch (value) {
                case 2:
                    return VIDEO;
                default:
                    return AUDIO;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Connection state codes reported through Listener.onMediaStateChange: CONNECTED 0,
     * DISCONNECTED 1.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }
}
