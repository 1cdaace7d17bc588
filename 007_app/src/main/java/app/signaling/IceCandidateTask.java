/*
 * Runnable that takes a remote ICE candidate from a signaling event and queues it on the local
 * video track it belongs to. The event carries a room id, a local track id and the candidate as a
 * JSON string. That string is parsed a second time to get sdpMid, sdpMLineIndex and the candidate
 * line.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import app.signal.IceCandidateInfo;
import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public IceCandidateTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            String localTrackId = data != null ? data.getString("localTrackId") : null;
            // The data field is itself JSON text, so it needs its own JSONObject parse before its
            // fields can be read.
            JSONObject candidateObject = new JSONObject(data != null ? data.getString("data") : null);
            String roomId = data != null ? data.getString("roomId") : null;

            MilatroRoom room = client.roomsById.get(roomId);
            // Candidates for a room that client.roomsById does not hold are dropped without error.
            if (room == null) {
                return;
            }
            MilatroVideoTrack endpoint = room.tracksById.get(localTrackId);
            IceCandidateInfo candidate = new IceCandidateInfo(
                    candidateObject.getString("sdpMid"),
                    candidateObject.getInt("sdpMLineIndex"),
                    candidateObject.getString("candidate")
            );

            // The candidate is queued on the track found by localTrackId in the room's tracksById.
            endpoint.queueIceCandidate(candidate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
