/*
 * Keeps a video room's state and turns its operations into socket requests. Each request takes a
 * fresh request id from SdkState, stores the caller's StatusListener under it and carries the room
 * id. Requests go to the client's socket queue and are dropped if the client has no socket. Track
 * maps change here before any reply arrives: publish files a track under a new random local id,
 * unpublish and unsubscribe drop that key, and unsubscribe files the track again under its server
 * id.
 */
package com.milatro.video;

import app.dispatch.MessageChannel;
import app.socket.RequestType;
import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A joined video room: its participants and tracks. Local tracks are published to the media
 * server and remote ones subscribed, each over its own peer connection.
 */
public class MilatroRoom {

    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    public final MilatroClient client;
    public String id;
    public State state = State.CONNECTING;
    public boolean record;
    public LocalParticipant localParticipant;
    public final ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    /** Tracks by server track id, and local or subscribed tracks also by their local id. */
    public final ConcurrentHashMap<String, MilatroVideoTrack> tracksById = new ConcurrentHashMap<>();
    public MilatroRoomListener listener;

    public MilatroRoom(MilatroClient client, MilatroRoomListener listener) {
        this.client = client;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public boolean isRecord() {
        return record;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public RemoteParticipant getParticipant(String userId) {
        // A null id returns null instead of reaching ConcurrentHashMap.get, which throws on a null
        // key.
        return userId != null ? remoteParticipants.get(userId) : null;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        // Returns a copy, so callers can change the list without touching the room's map.
        return new ArrayList<>(remoteParticipants.values());
    }

    /** Every track of the room, each once. */
    public List<MilatroVideoTrack> getVideoTracks() {
        List<MilatroVideoTrack> tracks = new ArrayList<>();
        for (MilatroVideoTrack track : tracksById.values()) {
            // A track can sit in tracksById under both its local and its server id, so an object
            // already collected is skipped; contains compares with equals.
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    private int register(StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        if (listener != null) {
            // Without a listener nothing is stored, so the reply to this request has no one to
            // tell.
            SdkState.statusListeners.put(requestId, listener);
        }
        return requestId;
    }

    private SocketEvent request(RequestType type, int requestId) {
        SocketEvent event = new SocketEvent(type);
        event.put("requestId", requestId);
        event.put("roomId", id);
        return event;
    }

    private void send(SocketEvent event) {
        MessageChannel socket = client.socket;
        if (socket != null) {
            // With no socket the event is dropped without error, and nothing here reports that to
            // the listener.
            socket.enqueue(event);
        }
    }

    /**
     * Publishes a local track; PublishVideoTrackTask gets its server id and starts its peer
     * connection.
     */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        int requestId = register(listener);
        track.client = client;
        track.local = true;
        track.roomId = id;
        // A random UUID becomes the track's local id, which is sent as localTrackId and used as
        // its key in tracksById.
        track.callId = UUID.randomUUID().toString();
        tracksById.put(track.callId, track);
        // The client also keeps the track under the request id, so it can be found from that id.
        client.videoTracksById.put(requestId, track);
        SocketEvent event = request(RequestType.VIDEO_PUBLISH_TRACK, requestId);
        event.put("localTrackId", track.callId);
        event.put("audio", track.audioEnabled());
        event.put("video", track.videoEnabled());
        event.put("screen", track.isScreenCapture());
        send(event);
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        int requestId = register(listener);
        tracksById.remove(track.callId);
        SocketEvent event = request(RequestType.VIDEO_UNPUBLISH_TRACK, requestId);
        event.put("serverTrackId", track.getId());
        send(event);
        // The track is released right after its event is queued, without waiting for the server's
        // answer.
        track.release();
    }

    /**
     * Subscribes a remote track; TrackSubscribeTask starts its peer connection, whose media then
     * reaches the track's listener.
     */
    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        int requestId = register(listener);
        track.client = client;
        // Unlike publish, this neither adds the track to tracksById nor marks it local.
        track.callId = UUID.randomUUID().toString();
        // The chosen options are also set on the track, so its own audio and video flags match the
        // request.
        track.setAudioEnabled(options.audioEnabled());
        track.setVideoEnabled(options.videoEnabled());
        SocketEvent event = request(RequestType.VIDEO_SUBSCRIBE_TRACK, requestId);
        event.put("serverTrackId", track.getId());
        event.put("localTrackId", track.callId);
        event.put("audio", options.audioEnabled());
        event.put("video", options.videoEnabled());
        send(event);
    }

    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        int requestId = register(listener);
        tracksById.remove(track.callId);
        // After the local-id key is removed, the track is put back under its server id, so
        // getVideoTracks still lists it and it can be found by that id.
        tracksById.put(track.getId(), track);
        SocketEvent event = request(RequestType.VIDEO_UNSUBSCRIBE_TRACK, requestId);
        event.put("serverTrackId", track.getId());
        event.put("serverPcId", track.sessionId);
        send(event);
        track.release();
    }

    /** Sends a message to everyone in the room. */
    public void sendMessage(JSONObject message, StatusListener listener) {
        SocketEvent event = request(RequestType.VIDEO_ROOM_SEND_MSG, register(listener));
        event.put("msg", message);
        send(event);
    }

    /**
     * Leaves the room; with releaseTracks the peer connections of all its tracks are closed too.
     * RoomDisconnectTask reports the end to the listener.
     */
    public void leave(boolean releaseTracks, StatusListener listener) {
        // The leave request is queued first; with releaseTracks, the tracks are then released from
        // a deduplicated snapshot, each once even if stored under two keys. The room's maps and
        // state are not changed here.
        send(request(RequestType.VIDEO_LEFT_ROOM, register(listener)));
        if (releaseTracks) {
            for (MilatroVideoTrack track : getVideoTracks()) {
                track.release();
            }
        }
    }
}
