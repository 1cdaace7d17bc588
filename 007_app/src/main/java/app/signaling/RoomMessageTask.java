/*
 * Delivers a message sent to a room to the listener of that room, which is found in the client's
 * roomsById by the event's roomId. The sender is wrapped in a new RemoteParticipant built from
 * fromUser's userId. Events for unknown rooms or for rooms without a listener are dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

final class RoomMessageTask implements Runnable {

    private final SocketEvent socketEvent;
    private final MilatroClient client;

    RoomMessageTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            String roomId = socketEvent.data != null ? socketEvent.data.getString("roomId") : null;
            // A missing msg key is only printed; message then stays null and is still passed to
            // the listener.
            Object msg = null;
            try {
                msg = socketEvent.data.get("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject message = (JSONObject) msg;
            Object fromUser = null;
            try {
                fromUser = socketEvent.data.get("fromUser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String userId = ((JSONObject) fromUser).getString("userId");
            // The participant is built fresh from the id and is not looked up among the room's
            // participants.
            RemoteParticipant participant = new RemoteParticipant(userId);
            MilatroRoom room = client.roomsById.get(roomId);
            if (room != null) {
                MilatroRoomListener listener = room.listener;
                if (listener != null) {
                    listener.onMessage(room, message, participant);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
