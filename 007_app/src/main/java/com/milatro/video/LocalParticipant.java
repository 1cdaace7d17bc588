package com.milatro.video;

/**
 * The current user in a room, with what the room lets that user do.
 */
public class LocalParticipant {
    private final String userId;
    public boolean permissionControl;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean canPublish() {
        return permissionPublish;
    }

    public boolean canSubscribe() {
        return permissionSubscribe;
    }
}
