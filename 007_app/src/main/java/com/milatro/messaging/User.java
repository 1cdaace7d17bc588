package com.milatro.messaging;

/**
 * A chat user, or a participant of a conversation with a role.
 */
public class User {

    /** Participant role; the value is the text the server and the local database use. */
    public enum Role {
        ADMIN("admin"), MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The role with this text; anything else is MEMBER. */
        public static Role getRole(String value) {
            return ADMIN.value.equals(value) ? ADMIN : MEMBER;
        }
    }

    private final String userId;
    private String name;
    private String avatarUrl;
    private Role role = Role.MEMBER;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
