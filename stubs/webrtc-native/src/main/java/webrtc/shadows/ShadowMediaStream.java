// Stand-in for WebRTC's native library: a media stream's track lists.
package webrtc.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

@Implements(value = MediaStream.class, isInAndroidSdk = false)
public class ShadowMediaStream {
    @RealObject
    MediaStream real;
    String id;

    @Implementation
    protected boolean addTrack(AudioTrack track) {
        return real.audioTracks.add(track);
    }

    @Implementation
    protected boolean addTrack(VideoTrack track) {
        return real.videoTracks.add(track);
    }

    @Implementation
    protected boolean removeTrack(AudioTrack track) {
        return real.audioTracks.remove(track);
    }

    @Implementation
    protected boolean removeTrack(VideoTrack track) {
        return real.videoTracks.remove(track);
    }

    @Implementation
    protected String getId() {
        return id;
    }

    @Implementation
    protected void dispose() {
        // Only empties the lists, whereas WebRTC's dispose also disposes each removed track and
        // releases the native stream.
        real.audioTracks.clear();
        real.videoTracks.clear();
    }
}
