/*
 * Applies a server notice about a participant's track state to the local room model. It reads the
 * room, actor and media type from the event and finds the room's track whose id equals the track
 * object's serverId. It copies the audio, video and screen flags onto that track and tells the
 * room listener when the track belongs to someone other than the local user.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per event, run on the client's executor; event and client are fixed at
 * construction.
 */
public final class VideoTrackTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public VideoTrackTask(final SocketEvent event, final MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // roomId, actorUserId and mediaType, plus the track's serverId and its audio, video
            // and screen flags, are required; a missing one throws JSONException and the event is
            // dropped.
            String roomId = event.data != null ? event.data.getString("roomId") : null;
            String userId = event.data != null ? event.data.getString("actorUserId") : null;
            int audioInt = event.data != null ? event.data.getInt("mediaType") : 0;
            JSONObject videoTrackObj = null;
            try {
                videoTrackObj = (JSONObject) event.data.get("track");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String videoTrackId = videoTrackObj.getString("serverId");
            boolean audio = videoTrackObj.getBoolean("audio");
            boolean video = videoTrackObj.getBoolean("video");
            boolean screen = videoTrackObj.getBoolean("screen");

            // An unknown room or participant means the event is ignored without any callback.
            MilatroRoom room = client.roomsById.get(roomId);
            if (room != null) {
                RemoteParticipant participant = room.getParticipant(userId);
                if (participant != null) {
                    ArrayList<MilatroVideoTrack> publishedList = (ArrayList<MilatroVideoTrack>) room.getVideoTracks();
                    if (publishedList.size() > 0) {
                        for (int i = 0; i < publishedList.size(); ++i) {
                            MilatroVideoTrack videoTrack = publishedList.get(i);
                            if (videoTrack.getId() != null && videoTrack.getId().equals(videoTrackId)) {
                                videoTrack.audioEnabled = audio;
                                videoTrack.videoEnabled = video;
                                videoTrack.screenCapture = screen;
                                // The updated track is also stored in tracksById under its callId,
                                // replacing any entry already there.
                                room.tracksById.put(videoTrack.callId, videoTrack);

                                // Tracks owned by the local user are updated but not announced;
                                // the raw mediaType is converted only for the announcement.
                                if (!videoTrack.getUserId().equals(client.getUserId())) {
                                    MilatroVideoTrack.MediaType mediaType = MilatroVideoTrack.MediaType.getType(audioInt);
                                    if(room.listener != null) {
                                        room.listener.onVideoTrackNotification(participant, videoTrack, mediaType);
                                    }
                                }
                                // Only the first track with a matching id is updated.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
