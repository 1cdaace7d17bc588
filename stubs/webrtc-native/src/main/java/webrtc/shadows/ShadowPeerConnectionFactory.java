// Stand-in for WebRTC's native library: the peer connection factory.
package webrtc.shadows;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import android.content.Context;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.ContextUtils;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Makes the factory's objects in Java instead of in the native library: each gets a handle of its
 * own, as the native objects would.
 */
@Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactory {
    static final AtomicLong handles = new AtomicLong(1000);

    @Implementation
    protected static void initialize(PeerConnectionFactory.InitializationOptions options) {
        ContextUtils.initialize((Context) ReflectionHelpers.getField(options, "applicationContext"));
    }

    @Implementation
    protected PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        PeerConnection pc = ReflectionHelpers.callConstructor(PeerConnection.class, from(long.class, handles.incrementAndGet()));
        ShadowPeerConnection shadow = Shadow.extract(pc);
        shadow.observer = observer;
        shadow.config = config;
        return pc;
    }

    @Implementation
    protected MediaStream createLocalMediaStream(String label) {
        MediaStream stream = new MediaStream(handles.incrementAndGet());
        ((ShadowMediaStream) Shadow.extract(stream)).id = label;
        return stream;
    }

    /**
     * The constraints are ignored here, while WebRTC passes them to the native audio source it
     * creates.
     */
    @Implementation
    protected AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(handles.incrementAndGet());
    }

    /**
     * The source is not linked to the track here, unlike WebRTC, which builds the track from the
     * source's native object.
     */
    @Implementation
    protected AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(handles.incrementAndGet());
        ShadowMediaStreamTrack.init(track, id, "audio");
        return track;
    }

    /**
     * The isScreencast flag is ignored here, while WebRTC passes it to the native video source.
     */
    @Implementation
    protected VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(handles.incrementAndGet());
    }

    @Implementation
    protected VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(handles.incrementAndGet());
        ShadowMediaStreamTrack.init(track, id, "video");
        return track;
    }

    /**
     * Does nothing, unlike WebRTC, where dispose frees the native factory.
     */
    @Implementation
    protected void dispose() {
    }

    /** Whether initialize ran is not tracked: the stand-in needs nothing loaded. */
    @Implementation
    protected static void checkInitializeHasBeenCalled() {
    }

    /** The builder makes the factory without the native library and its codec and audio modules. */
    @Implements(className = "org.webrtc.PeerConnectionFactory$Builder", isInAndroidSdk = false)
    public static class ShadowBuilder {
        @Implementation
        protected PeerConnectionFactory createPeerConnectionFactory() {
            return ReflectionHelpers.callConstructor(PeerConnectionFactory.class, from(long.class, handles.incrementAndGet()));
        }
    }
}
