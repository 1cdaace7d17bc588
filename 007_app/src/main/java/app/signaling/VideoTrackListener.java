/*
 * Forwards the media events of one subscribed remote track to a call's listener. The first track
 * that is not a screen capture and reaches onMediaAvailable becomes call.remoteTrack and triggers
 * onRemoteStream. Screen captures and any later tracks are reported through onVideoTrackAdded.
 * Media state changes are mapped onto the call's CONNECTED or DISCONNECTED.
 */
package app.signaling;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public final class VideoTrackListener implements MilatroVideoTrack.Listener {

    public final MilatroCall2 call;

    public final MilatroVideoTrack track;

    public final MilatroCall2.MilatroCallListener listener;

    public VideoTrackListener(MilatroCall2 call, MilatroVideoTrack track, MilatroCall2.MilatroCallListener listener) {
        this.call = call;
        this.track = track;
        this.listener = listener;
    }

    @Override
    public final void onMediaAvailable() {
        if (call.remoteTrack == null) {
            if (!track.isScreenCapture()) {
                call.remoteTrack = track;
                if (listener != null) {
                    listener.onRemoteStream(call);
                }
            } else {
                if (listener != null) {
                    listener.onVideoTrackAdded(track);
                }
            }
        } else {
            if (listener != null) {
                listener.onVideoTrackAdded(track);
            }
        }
    }

    @Override
    public final void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
        if (listener != null) {
            // Only CONNECTED maps to CONNECTED; every other track state reports DISCONNECTED.
            listener.onMediaStateChange(call, mediaState == MilatroVideoTrack.MediaState.CONNECTED ?
                    MilatroCall2.MediaState.CONNECTED
                    : MilatroCall2.MediaState.DISCONNECTED);
        }
    }

}
