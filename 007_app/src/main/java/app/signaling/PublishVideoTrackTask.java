/*
 * Completes a video track publish from the server's reply. The status listener and the pending
 * track are both looked up by the request id. On success the track is taken out of the pending map
 * and given the server's room, track and session ids. It is then published, and the listener gets
 * onSuccess. On failure the listener gets the result code with the server's message or a default
 * one.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

import app.socket.SocketEvent;
import app.state.SdkState;

public final class PublishVideoTrackTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public PublishVideoTrackTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        // Parsed before any field is read; a malformed payload leaves data null.
        event.parse();
        try {
            int r = event.data.getInt("r");
            int requestId = event.data.getInt("requestId");
            // The listener stays in the shared SdkState map; this task only reads it.
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                MilatroVideoTrack videoTrack = client.videoTracksById.get(requestId);
                // The pending entry is removed before the server ids are read.
                client.videoTracksById.remove(Integer.valueOf(requestId));
                // If any of these three ids is missing, getString throws after the track has left
                // the pending map. The track is then not published and the listener is not told.
                String serverTrackId = event.data != null ? event.data.getString("serverTrackId") : null;
                String roomId = event.data != null ? event.data.getString("roomId") : null;
                String serverPcId = event.data != null ? event.data.getString("serverPcId") : null;
                // With no pending track for this request, the listener is still told the request
                // succeeded.
                if (videoTrack != null) {
                    videoTrack.userId = client.getUserId();
                    videoTrack.roomId = roomId;
                    videoTrack.trackId = serverTrackId;
                    videoTrack.sessionId = serverPcId;
                    videoTrack.publish(client.context);
                }
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    String message = "Failed to publish the video track";
                    if (event.data != null) {
                        // The fallback keeps the default text when the server sends no message.
                        message = event.data.optString("message", message);
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
