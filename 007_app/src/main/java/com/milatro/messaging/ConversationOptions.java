/*
 * Holds the settings for creating a conversation: name, group and distinct flags, oaId, custom
 * data as text and creator id. Each field has a plain getter and setter, unset strings stay null
 * and flags stay false, and nothing here checks or combines the values.
 */
package com.milatro.messaging;

/**
 * Options of MilatroClient.createConversation.
 */
public class ConversationOptions {
    private String name;
    private boolean group;
    private boolean distinct;
    private String oaId;
    /**
     * Custom data is kept as a string here, unlike the JSONObject a Message holds.
     */
    private String customData;
    private String creatorId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
