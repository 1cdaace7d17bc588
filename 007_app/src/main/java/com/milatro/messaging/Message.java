/*
 * Carries a chat message as plain data. Public fields hold the ids, sender, sequence, kind,
 * direction, text and times, and private fields with getters and setters hold the state, file,
 * media, location, sticker, contact and custom JSON data. Three nested enums map the content kind,
 * the delivery state and the direction to short codes and back, and each lookup falls back to a
 * default for an unknown code. Nothing is checked or derived here; the values are only stored.
 */
package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A chat message. The SDK fills the ids, sender, sequence and state; the host sets the content
 * before Conversation.sendMessage.
 */
public class Message implements MilatroObject {

    /** Content kind; the value is the code sent to and stored from the server. */
    public enum Type {
        /**
         * Codes 1 to 8 are content kinds, and 100 to 103 follow after a gap; codes must stay
         * unique, because getType returns the first match.
         */
        TEXT(1), PHOTO(2), VIDEO(3), AUDIO(4), FILE(5), LOCATION(6), CONTACT(7), STICKER(8),
        NOTIFICATION(100), CREATE_CONVERSATION(101), RENAME_CONVERSATION(102), RATING(103);

        private final short value;

        Type(int value) {
            // Narrowed to short for storage; every declared code fits, so no value is lost.
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /** The type with this code; an unknown code is TEXT. */
        public static Type getType(int value) {
            // Scans the constants in declaration order and compares the int argument with the
            // widened short code; for example, 102 yields RENAME_CONVERSATION and 9 matches
            // nothing.
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // An unknown code such as 9 or a negative number is read as TEXT instead of being
            // rejected, so bad data never throws here.
            return TEXT;
        }
    }

    /** Delivery state; the values grow as the message moves on, so states compare by value. */
    public enum State {
        /**
         * Codes rise from 0 to 4 in declaration order; a new state must keep them rising along the
         * delivery path, since states are compared by value.
         */
        INITIALIZE(0), SENDING(1), SENT(2), DELIVERED(3), READ(4);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        public static State getState(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            // An unknown code falls back to INITIALIZE, the earliest state; for example, 7 gives
            // INITIALIZE.
            return INITIALIZE;
        }
    }

    /** Whether the current user sent or received the message. */
    public enum MsgType {
        SEND(1), RECEIVE(2);

        private final short value;

        MsgType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        public static MsgType getType(int value) {
            // Only code 2 means RECEIVE; any other value, including 0 or an unknown 3, is read as
            // SEND.
            return value == RECEIVE.value ? RECEIVE : SEND;
        }
    }

    public String id;
    public String localId;
    public String conversationId;
    public String conversationLocalId;
    public String clientId;
    public String senderId;
    public String senderName;
    public String senderAvatar;
    public long sequence;
    /**
     * Defaults: a new message is TEXT and SEND, matching a text the current user is composing.
     */
    public Type type = Type.TEXT;
    public MsgType msgType = MsgType.SEND;
    public String text;
    public String thumbnail;
    public long updateAt;
    /** Local creation time, used where the server time is not known yet. */
    public long createAt;
    public boolean deleted;
    private String address;
    private String contact;
    /**
     * Separate from the public createAt field: this one has its own getter and setter, and nothing
     * here keeps the two in step.
     */
    private long createdAt;
    /**
     * Held as given; the getter returns the same JSONObject, so changes made through it alter this
     * message.
     */
    private JSONObject customData;
    private int duration;
    private long fileLength;
    private String fileName;
    private String filePath;
    private String fileUrl;
    private float imageRatio;
    private double latitude;
    private double longitude;
    private String stickerCategory;
    private String stickerName;
    private String thumbnailUrl;
    /**
     * Starts at INITIALIZE, the lowest state, before any send.
     */
    private State state = State.INITIALIZE;

    /**
     * Leaves every field at its default: TEXT, SEND, INITIALIZE, nulls and zeros.
     */
    public Message() {
    }

    /**
     * Builds a TEXT message with this text; the type keeps its default.
     */
    public Message(String text) {
        this.text = text;
    }

    /**
     * Sets only the kind; the text and other content stay null or zero for the caller to fill.
     */
    public Message(Type type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public long getSequence() {
        return sequence;
    }

    public Type getType() {
        return type;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
