/*
 * Handles the server's confirmation that a room was left. It reports success to the StatusListener
 * registered under requestId, marks the room found by roomId DISCONNECTED, tells the room's
 * listener, and forgets the room. No status field is read, so any reply counts as success.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import app.socket.SocketEvent;
import app.state.SdkState;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomDisconnectTask implements Runnable {

    public final SocketEvent event;

    public final MilatroClient client;

    public RoomDisconnectTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            int requestId = data != null ? data.getInt("requestId") : 0;
            String roomId = data != null ? data.getString("roomId") : null;
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                listener.onSuccess();
            }
            MilatroRoom room = client.roomsById.get(roomId);
            if (room != null) {
                // State is set before onDisconnected so the listener sees the room as
                // disconnected.
                room.state = MilatroRoom.State.DISCONNECTED;
                MilatroRoomListener roomListener = room.listener;
                if (roomListener != null) {
                    roomListener.onDisconnected(room);
                }
            }
            // Removal happens whether or not a room was found.
            client.roomsById.remove(roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
