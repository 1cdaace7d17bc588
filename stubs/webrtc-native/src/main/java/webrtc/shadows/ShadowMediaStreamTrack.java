// Stand-in for WebRTC's native library: a media track's id, kind and enabled flag.
package webrtc.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.webrtc.MediaStreamTrack;

@Implements(value = MediaStreamTrack.class, isInAndroidSdk = false)
public class ShadowMediaStreamTrack {
    String id;
    String kind;
    boolean enabled = true;
    boolean disposed;

    static void init(MediaStreamTrack track, String id, String kind) {
        ShadowMediaStreamTrack shadow = Shadow.extract(track);
        shadow.id = id;
        shadow.kind = kind;
    }

    @Implementation
    protected String id() {
        return id;
    }

    @Implementation
    protected String kind() {
        return kind;
    }

    @Implementation
    protected boolean enabled() {
        return enabled;
    }

    @Implementation
    protected boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    @Implementation
    protected MediaStreamTrack.State state() {
        return disposed ? MediaStreamTrack.State.ENDED : MediaStreamTrack.State.LIVE;
    }

    @Implementation
    protected void dispose() {
        // Only sets the flag: afterwards the getters still answer and state gives ENDED, whereas
        // WebRTC's track methods throw IllegalStateException once the track is disposed.
        disposed = true;
    }

    @Implementation
    protected boolean isDisposed() {
        return disposed;
    }
}
