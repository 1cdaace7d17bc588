// Stand-in for WebRTC's native library: an EGL context that draws nothing.
package webrtc.shadows;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.opengl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase14;

@Implements(className = "org.webrtc.EglBase14Impl", isInAndroidSdk = false)
public class ShadowEglBase14Impl {
    @Implementation
    protected void __constructor__(EGLContext sharedContext, int[] configAttributes) {
    }

    @Implementation
    protected EglBase14.Context getEglBaseContext() {
        try {
            return ReflectionHelpers.callConstructor(Class.forName("org.webrtc.EglBase14Impl$Context")
                    .asSubclass(EglBase14.Context.class), from(EGLContext.class, null));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
    }
}
