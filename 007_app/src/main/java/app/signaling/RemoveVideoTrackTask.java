/*
 * Removes a remote video track from a joined room when the server signals it. run parses the
 * event, reads roomId and the track object's serverId, and stops if client.roomsById has no such
 * room. Otherwise it scans the room's video tracks for the first whose id equals serverId. It
 * drops that track from the room's and its owner's track maps, releases it, and tells the room
 * listener. When no track matches, nothing changes.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoveVideoTrackTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public RemoveVideoTrackTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // optString returns an empty string when roomId is absent, and that empty key is then
            // looked up like any other.
            String roomId = (event.data != null) ? event.data.optString("roomId") : "";
            Object trackObj;
            // a missing track is only logged and left as null
            try {
                trackObj = (event.data != null) ? (event.data.get("track")) : null;
            } catch (JSONException e) {
                e.printStackTrace();
                trackObj = null;
            }
            JSONObject trackJson = (JSONObject) trackObj;

            String trackSid = trackJson.getString("serverId");
            MilatroRoom milatroRoom = this.client.roomsById.get(roomId);
            if (milatroRoom == null) {
                return;
            }

            MilatroRoom currentRoom = this.client.roomsById.get(roomId);
            if (currentRoom == null) {
                return;
            }
            List<MilatroVideoTrack> videoTracks = milatroRoom.getVideoTracks();
            if (videoTracks.size() > 0) {
                for (int i = 0; i < videoTracks.size(); i++) {
                    MilatroVideoTrack track = videoTracks.get(i);
                    if ((track.getId() != null) && track.getId().equals(trackSid)) {
                        // The room map loses two keys, the server id and the track's callId, while
                        // the participant map loses only the track id.
                        milatroRoom.tracksById.remove(trackSid);
                        milatroRoom.tracksById.remove(track.callId);
                        RemoteParticipant participant = currentRoom.getParticipant(track.getUserId());
                        if (participant != null) {
                            participant.tracksById.remove(track.getId());
                        }
                        // The track is released before the listener runs, so onVideoTrackRemoved
                        // receives a track that is already released.
                        track.release();

                        MilatroRoomListener listener = currentRoom.listener;
                        if (listener != null) {
                            listener.onVideoTrackRemoved(currentRoom, track);
                        }
                        // Only the first matching track is handled, because this break ends the
                        // scan.
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
