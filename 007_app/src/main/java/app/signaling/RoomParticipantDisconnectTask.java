/*
 * Handles a participant leaving a room. The room is found by roomId in client.roomsById, and the
 * participant by the user's userId among that room's remote participants. The room listener hears
 * onParticipantDisconnected for a known participant, and onDisconnected when the reason is
 * ROOM_DELETED.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomParticipantDisconnectTask implements Runnable {

    public final MilatroClient client;

    public final SocketEvent event;

    public RoomParticipantDisconnectTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            String roomId = event.data != null ? event.data.getString("roomId") : null;
            String reason = event.data != null ? event.data.optString("reason") : "";

            MilatroRoom room = client.roomsById.get(roomId);
            // Events for rooms the client does not track are ignored.
            if (room == null) {
                return;
            }
            MilatroRoomListener roomListener = room.listener;

            Object user = null;
            try {
                // A missing user is tolerated here, so a ROOM_DELETED notice still reaches
                // onDisconnected.
                user = event.data.get("user");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String userId = user instanceof JSONObject ? ((JSONObject) user).getString("userId") : null;
            // Unknown users are skipped, and the participant is not removed from
            // remoteParticipants here.
            RemoteParticipant remoteParticipant = userId != null ? room.remoteParticipants.get(userId) : null;
            if (remoteParticipant != null && roomListener != null) {
                roomListener.onParticipantDisconnected(room, remoteParticipant);
            }

            if (reason != null && reason.equals("ROOM_DELETED") && roomListener != null) {
                roomListener.onDisconnected(room);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
