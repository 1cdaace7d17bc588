/*
 * Declares callbacks for a video room: connection and disconnection, participants joining and
 * leaving, tracks added and removed, JSON messages with their sender, and errors. Every callback
 * except onVideoTrackNotification receives the room; that one receives the participant, the track
 * and a media type.
 */
package com.milatro.listener;

import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Events of a joined video room.
 */
public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant from);

    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType);

    void onError(MilatroRoom room, com.milatro.exception.MilatroError error);
}
