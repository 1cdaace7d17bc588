/*
 * Completes a pending room connect: the reply's requestId selects the MilatroRoom waiting in the
 * static MilatroClient.rooms map. A non-zero result goes to the room listener's onError; on
 * success the room gets its server id, CONNECTED state, record flag and a LocalParticipant with
 * the three permission flags. Every listed track is then indexed by id in the room and grouped by
 * publishing user, each listed user becomes a RemoteParticipant holding its own tracks, and the
 * room is registered in client.roomsById before onConnected fires. A JSONException is only
 * printed.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.socket.SocketEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomConnectTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public RoomConnectTask(SocketEvent socketEvent, MilatroClient milatroClient) {
        this.event = socketEvent;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.event.parse();
        try {
            SocketEvent socketEvent = this.event;
            int userTrackIndex = 0;
            int resultCode = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;
            int requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;
            // No pending room for this id means the reply is ignored.
            MilatroRoom room = MilatroClient.rooms.get(requestId);
            if (room == null) {
                return;
            }
            // Removed before the result is checked, so failed connects also clear their entry and
            // a second reply with the same id finds nothing.
            MilatroClient.rooms.remove(Integer.valueOf(requestId));
            MilatroRoomListener listener = room.listener;
            if (resultCode != 0) {
                if (listener != null) {
                    listener.onError(room, new MilatroError(resultCode, "Failed to connect the room"));
                }
            } else {
                String roomId = socketEvent.data != null ? socketEvent.data.getString("roomId") : null;
                // Each of these four flags must be present: getBoolean throws otherwise, and the
                // catch below ends the task before the room is touched.
                boolean permissionControl = socketEvent.data != null ? socketEvent.data.getBoolean("permissionControlRoom") : false;
                boolean permissionPublish = socketEvent.data != null ? socketEvent.data.getBoolean("permissionPublish") : false;
                boolean permissionSubscribe = socketEvent.data != null ? socketEvent.data.getBoolean("permissionSubscribe") : false;
                boolean record = socketEvent.data != null ? socketEvent.data.getBoolean("record") : false;
                // A missing "users" or "tracks" entry is logged and treated as empty
                Object usersValue;
                try {
                    usersValue = this.event.data.get("users");
                } catch (JSONException e) {
                    e.printStackTrace();
                    usersValue = null;
                }
                JSONArray users = (JSONArray) usersValue;
                Object tracksValue;
                try {
                    tracksValue = this.event.data.get("tracks");
                } catch (JSONException e) {
                    e.printStackTrace();
                    tracksValue = null;
                }
                JSONArray tracks = (JSONArray) tracksValue;
                room.id = roomId;
                room.state = MilatroRoom.State.CONNECTED;
                room.record = record;
                LocalParticipant localParticipant = new LocalParticipant(this.client.getUserId());
                localParticipant.permissionControl = permissionControl;
                localParticipant.permissionPublish = permissionPublish;
                localParticipant.permissionSubscribe = permissionSubscribe;
                room.localParticipant = localParticipant;
                // Grouping by publisher lets each user pick up its tracks with one lookup in the
                // users loop.
                HashMap<String, List<MilatroVideoTrack>> tracksByUser = new HashMap<>();
                if (tracks != null) {
                    for (int trackIndex = 0; trackIndex < tracks.length(); trackIndex++) {
                        JSONObject trackObject = tracks.getJSONObject(trackIndex);
                        MilatroVideoTrack milatroVideoTrack = new MilatroVideoTrack();
                        milatroVideoTrack.client = this.client;
                        milatroVideoTrack.trackId = trackObject.getString("serverId");
                        milatroVideoTrack.audioEnabled = trackObject.getBoolean("audio");
                        milatroVideoTrack.videoEnabled = trackObject.getBoolean("video");
                        milatroVideoTrack.screenCapture = trackObject.getBoolean("screen");
                        milatroVideoTrack.extraFlag = trackObject.optBoolean("isPlayer", false);
                        milatroVideoTrack.userId = trackObject.getString("userPublish");
                        milatroVideoTrack.roomId = roomId;
                        // PLAYER is set first and SCREEN after, so a track for which
                        // isScreenCapture() is true ends as SCREEN even when isPlayer was set;
                        // others keep the type they were created with.
                        if (milatroVideoTrack.extraFlag) {
                            milatroVideoTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }
                        if (milatroVideoTrack.isScreenCapture()) {
                            milatroVideoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }
                        // Every track goes into the room's map by id, including tracks whose
                        // publisher is not in the users list.
                        room.tracksById.put(milatroVideoTrack.getId(), milatroVideoTrack);
                        List<MilatroVideoTrack> list = tracksByUser.get(milatroVideoTrack.getUserId());
                        if (list == null) {
                            list = new ArrayList<>();
                            tracksByUser.put(milatroVideoTrack.getUserId(), list);
                        }
                        list.add(milatroVideoTrack);
                    }
                }
                if (users != null) {
                    int userIndex = 0;
                    while (userIndex < users.length()) {
                        String userId = users.getJSONObject(userIndex).getString("userId");
                        RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                        // Users with no tracks still become participants, just with no tracks
                        // added.
                        List<MilatroVideoTrack> userTracks = tracksByUser.get(userId);
                        if (userTracks != null && userTracks.size() > 0) {
                            // userTrackIndex is declared at the top and reset after each user: a
                            // user with two tracks takes indices 0 and 1, then it goes back to 0
                            // for the next user.
                            while (userTrackIndex < userTracks.size()) {
                                MilatroVideoTrack track = userTracks.get(userTrackIndex);
                                remoteParticipant.tracksById.put(track.getId(), track);
                                userTrackIndex++;
                            }
                        }
                        // Keyed by userId, so a user listed twice keeps only the later participant
                        // object.
                        room.remoteParticipants.put(userId, remoteParticipant);
                        userIndex++;
                        userTrackIndex = 0;
                    }
                }
                // Registered before onConnected, so the room can already be found by its id when
                // the listener runs.
                this.client.roomsById.put(room.id, room);
                if (listener != null) {
                    listener.onConnected(room);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
