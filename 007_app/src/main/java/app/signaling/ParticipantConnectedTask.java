/*
 * Reacts to a participant joining a room. It reads roomId and the nested user object's userId from
 * the event. It then records a new RemoteParticipant in that room's remoteParticipants map, keyed
 * by userId, and tells the room's listener. An event for a room that is not in client.roomsById is
 * dropped after parsing.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantConnectedTask implements Runnable {
	private final SocketEvent event;
	private final MilatroClient client;

	public ParticipantConnectedTask(
			SocketEvent event,
			MilatroClient client
	) {
		this.event = event;
		this.client = client;
	}

	@Override
	public void run() {
		event.parse();
		try {
			String roomId = event.data != null ? event.data.getString("roomId") : null;
			Object userObj = null;
			try {
				userObj = event.data.get("user");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject userInfo = (JSONObject) userObj;
			String userId = userInfo.getString("userId");
			RemoteParticipant participant = new RemoteParticipant(userId);
			MilatroRoom room = client.roomsById.get(roomId);
			if (room != null) {
				// A second connect event for the same userId replaces the earlier participant
				// object in the map.
				room.remoteParticipants.put(userId, participant);
				MilatroRoomListener roomListener = room.listener;
				if (roomListener != null) {
					roomListener.onParticipantConnected(room, participant);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
