/*
 * Finishes subscribing to a remote video track after the server replies. The task finds the
 * pending StatusListener by requestId and the room by roomId. On success, it moves the track from
 * its server-side key to its own key, records the server connection id, starts the subscription,
 * and reports success. On failure, it reports r and the server message.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import app.state.SdkState;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class TrackSubscribeTask implements Runnable {
    public final SocketEvent socketEvent;
    public final MilatroClient client;

    public TrackSubscribeTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            int r = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;
            int reqId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;

            // The listener is not removed from statusListeners after it is notified in either
            // branch.
            StatusListener listener = SdkState.statusListeners.get(reqId);
            if (r == 0) {
                String serverTrackId = socketEvent.data != null ? socketEvent.data.getString("serverTrackId") : null;
                String serverPcId = socketEvent.data != null ? socketEvent.data.getString("serverPcId") : null;
                String roomId = socketEvent.data != null ? socketEvent.data.getString("roomId") : null;
                MilatroRoom room = client.roomsById.get(roomId);
                if (room == null) {
                    // When the room is unknown, the task returns before notifying the listener, so
                    // the request gets neither onSuccess nor onError.
                    return;
                }

                // Re-key the track from its server track id to its own id
                MilatroVideoTrack track = room.tracksById.get(serverTrackId);
                if (track != null){
                    room.tracksById.remove(serverTrackId);
                    // serverPcId is stored as the track's sessionId before subscribe, which runs
                    // after it.
                    track.sessionId = serverPcId;
                    // After this, the track is keyed by track.callId, so a later lookup by
                    // serverTrackId finds nothing.
                    room.tracksById.put(track.callId,track);
                    track.subscribe(this.client.context);
                }
                // Success is reported even when no track matched serverTrackId.
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The default text is used both when the event has no data and when it has no
                    // message field.
                    String message = socketEvent.data != null ? socketEvent.data.optString("message", "Failed to subscribe the video track") : "Failed to subscribe the video track";
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
