// Stand-in for WebRTC's native library: software codecs, of which the stand-in has none.
package webrtc.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoCodecInfo;

/**
 * Both factories report no codecs, where WebRTC's software factories list those their native
 * library supports.
 */
public class ShadowSoftwareVideoFactories {

    @Implements(value = SoftwareVideoEncoderFactory.class, isInAndroidSdk = false)
    public static class ShadowEncoderFactory {
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected VideoCodecInfo[] getSupportedCodecs() {
            return new VideoCodecInfo[0];
        }
    }

    @Implements(value = SoftwareVideoDecoderFactory.class, isInAndroidSdk = false)
    public static class ShadowDecoderFactory {
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected VideoCodecInfo[] getSupportedCodecs() {
            return new VideoCodecInfo[0];
        }
    }
}
