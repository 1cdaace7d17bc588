// Stand-in for WebRTC's native library: the audio device module and native references.
package webrtc.shadows;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.JniCommon;
import org.webrtc.audio.JavaAudioDeviceModule;

@Implements(value = JavaAudioDeviceModule.class, isInAndroidSdk = false)
public class ShadowJavaAudioDeviceModule {
    @Implementation
    protected static long nativeCreateAudioDeviceModule(Context context, AudioManager audioManager,
            @ClassName("org.webrtc.audio.WebRtcAudioRecord") Object audioInput,
            @ClassName("org.webrtc.audio.WebRtcAudioTrack") Object audioOutput, int inputSampleRate, int outputSampleRate,
            boolean useStereoInput, boolean useStereoOutput) {
        // No native module is created; the returned handle is only the next value of the shared
        // counter.
        return ShadowPeerConnectionFactory.handles.incrementAndGet();
    }

    /** Native references are plain handles here: nothing to count. */
    @Implements(value = JniCommon.class, isInAndroidSdk = false)
    public static class ShadowJniCommon {
        @Implementation
        protected static void nativeAddRef(long ref) {
        }

        @Implementation
        protected static void nativeReleaseRef(long ref) {
        }
    }
}
