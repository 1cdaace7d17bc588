/*
 * Registers a video track that the server announces for a room, unless this client published that
 * track itself. The new track is stored in the room's tracksById, and also in the publishing
 * participant's tracksById when that participant is known. Only then is the room listener told, so
 * the listener already finds the track in both maps. Events for unknown rooms are dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import app.socket.SocketEvent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class VideoTrackAddedTask implements Runnable {

    private final SocketEvent socketEvent;
    private final MilatroClient client;

    VideoTrackAddedTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            String roomId = socketEvent.data != null ? socketEvent.data.optString("roomId") : "";
            Object trackObj = null;
            try {
                trackObj = socketEvent.data.get("track");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject trackObject = (JSONObject) trackObj;

            // The server-assigned serverId is the key for both the own-track check and the
            // tracksById maps.
            String id = trackObject.getString("serverId");

            MilatroRoom room = client.roomsById.get(roomId);
            if (room != null) {
                MilatroRoom actualRoom = client.roomsById.get(roomId);
                if (actualRoom != null) {
                    // Skip tracks this client published itself
                    boolean ownTrack = false;
                    // The cast assumes getVideoTracks returns an ArrayList.
                    ArrayList<MilatroVideoTrack> tracks = (ArrayList<MilatroVideoTrack>) room.getVideoTracks();
                    if (tracks.size() > 0) {
                        for (int i = 0; i < tracks.size(); i++) {
                            MilatroVideoTrack localTrack = tracks.get(i);
                            String trackId = localTrack.getId();
                            // A match needs both the same id and a local track; a remote track
                            // with that id does not stop the update, and the new track replaces it
                            // in tracksById.
                            if (trackId != null && (trackId.equals(id) && localTrack.isLocal())) {
                                ownTrack = true;
                                break;
                            }
                        }
                    }
                    if (!ownTrack) {
                        MilatroVideoTrack track = new MilatroVideoTrack();
                        track.client = client;
                        track.trackId = id;
                        // audio, video and screen are required, and a missing one throws
                        // JSONException before anything is registered; isPlayer defaults to false.
                        track.audioEnabled = trackObject.getBoolean("audio");
                        track.videoEnabled = trackObject.getBoolean("video");
                        track.screenCapture = trackObject.getBoolean("screen");
                        track.extraFlag = trackObject.optBoolean("isPlayer", false);
                        track.userId = trackObject.getString("userPublish");
                        track.roomId = roomId;
                        if (track.extraFlag) {
                            track.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }
                        // SCREEN is applied after PLAYER, so a track flagged as both ends up as
                        // SCREEN; with neither flag, trackType keeps its initial value.
                        if (track.isScreenCapture()) {
                            track.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }
                        room.tracksById.put(id, track);

                        // A publisher not yet known as a participant gets no entry, and the track
                        // is then held only in the room's map.
                        RemoteParticipant participant = actualRoom.getParticipant(track.getUserId());
                        if (participant != null) {
                            participant.tracksById.put(track.getId(), track);
                        }
                        MilatroRoomListener listener = actualRoom.listener;
                        if (listener != null) {
                            listener.onVideoTrackAdded(actualRoom, track);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
