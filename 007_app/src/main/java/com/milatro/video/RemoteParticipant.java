package com.milatro.video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a room, with the tracks that user publishes by server track id.
 */
public class RemoteParticipant {
    private final String userId;
    public final ConcurrentHashMap<String, MilatroVideoTrack> tracksById = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public List<MilatroVideoTrack> getVideoTracks() {
        return new ArrayList<>(tracksById.values());
    }
}
