/*
 * Holds one chat message and maps it three ways: Gson reads and writes the annotated fields, the
 * Cursor constructor and fillContentValues read and write a database row under matching column
 * names, and the Builder creates new local messages. The timestamps and the state are linked:
 * setState and setServerTimestamp keep a server timestamp only while the state is
 * SYNCED_TO_SERVER, and then copy it over the client timestamp. Ordering and getDate both use the
 * server timestamp when it is present and fall back to the client timestamp otherwise.
 */
package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import evlaria.chat.enums.ChatMessagePayloadType;
import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.network.api.serialize.ChatMessagePayloadTypeSerializer;
import evlaria.chat.network.api.serialize.ServerTimestampSerializer;
import evlaria.util.SortDirection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChatMessage {

    @SerializedName("uuid")
    @NonNull
    private final String id;

    @SerializedName("chat_conversation_id")
    private final long conversationId;

    @SerializedName("user_id")
    private final long authorUserId;

    @SerializedName("type")
    @JsonAdapter(ChatMessagePayloadTypeSerializer.class)
    @NonNull
    private final ChatMessagePayloadType payloadType;

    @SerializedName("payload")
    @NonNull
    private final ChatMessagePayload payload;

    @SerializedName("client_timestamp")
    @NonNull
    private Date clientTimestamp;

    @SerializedName("server_timestamp")
    @JsonAdapter(ServerTimestampSerializer.class)
    @Nullable
    private Date serverTimestamp;

    /**
     * Transient, so Gson neither reads nor writes it; it lives only in memory and in the state_id
     * column.
     */
    @NonNull
    private transient ChatMessageState state;

    /**
     * Neither this flag nor author is written by fillContentValues or read by the Cursor
     * constructor, so both must be set again after loading from the database.
     */
    private boolean isFirstConversationMessage;

    @Nullable
    private ChatUser author;


    public ChatMessage(@NonNull final String id,
                       final long conversationId,
                       final long authorUserId,
                       @NonNull final ChatMessagePayloadType payloadType,
                       @NonNull final ChatMessagePayload payload,
                       @NonNull final Date clientTimestamp,
                       @NonNull final ChatMessageState state) {
        this.id = id;
        this.conversationId = conversationId;
        this.authorUserId = authorUserId;
        this.payloadType = payloadType;
        this.payload = payload;
        this.clientTimestamp = clientTimestamp;
        this.state = state;
    }

    /**
     * Column names here must match those written by fillContentValues. A server_ts of zero or less
     * is treated as "no server timestamp"; a positive one passes through setServerTimestamp and is
     * kept only if state_id maps to SYNCED_TO_SERVER.
     */
    public ChatMessage(@NonNull final Cursor cursor) {
        this(
                cursor.getString(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("conversation_id")),
                cursor.getLong(cursor.getColumnIndex("author_id")),
                ChatMessagePayloadType.getById(cursor.getInt(cursor.getColumnIndex("payload_type"))),
                new ChatMessagePayload(cursor),
                new Date(cursor.getLong(cursor.getColumnIndex("client_ts"))),
                ChatMessageState.getById(cursor.getInt(cursor.getColumnIndex("state_id"))));

        final long serverTimestamp = cursor.getLong(cursor.getColumnIndex("server_ts"));

        if (serverTimestamp > 0) {
            setServerTimestamp(new Date(serverTimestamp));
        }
    }

    /**
     * Copies a message but builds a new payload with the given image and thumbnail URLs, keeping
     * the old text and image URI. Every other field is carried over, so the copy keeps the same id
     * and equals the old message only if the payloads are equal.
     */
    public ChatMessage(@NonNull final ChatMessage oldMessage,
                       @Nullable final String imageURL,
                       @Nullable final String thumbnailURL) {
        this(oldMessage.getId(),
             oldMessage.conversationId,
             oldMessage.authorUserId,
             oldMessage.payloadType,
             new ChatMessagePayload(oldMessage.payload.getText(), imageURL, thumbnailURL, oldMessage.payload
                     .getImageUri()),
             oldMessage.clientTimestamp,
             oldMessage.state
        );

        // Reapplied through setServerTimestamp rather than assigned directly, so the synced-state
        // rule in setState still holds for the copy.
        final Date serverTimestamp = oldMessage.getServerTimestamp();

        if (serverTimestamp != null) {
            setServerTimestamp(serverTimestamp);
        }
    }

    /**
     * Copies into a new list first, so the caller's collection is left unchanged.
     */
    @NonNull
    public static List<ChatMessage> sortMessages(@NonNull final Collection<ChatMessage> messages,
                                                 @NonNull final SortDirection sortDirection) {
        return sortMessageList(new ArrayList<>(messages), sortDirection);
    }

    /**
     * Sorts the given list in place and returns that same list, not a copy.
     */
    @NonNull
    public static List<ChatMessage> sortMessageList(@NonNull final List<ChatMessage> messages,
                                                    @NonNull final SortDirection sortDirection) {
        Collections.sort(messages, (message1, message2) -> compareMessages(sortDirection, message1, message2));
        return messages;
    }

    /**
     * Orders by each message's server timestamp, or by its client timestamp when there is none.
     * The result is multiplied by sortDirection.getMultiplier(), so a negative multiplier reverses
     * the order. Example: A has server time 10:00, and B has no server time and client time 09:59;
     * with a multiplier of 1 the result is positive and A sorts after B.
     */
    public static int compareMessages(final SortDirection sortDirection,
                                      final ChatMessage message1,
                                      final ChatMessage message2) {
        Date messageDate1 = message1.getServerTimestamp();
        if (messageDate1 == null) {
            messageDate1 = message1.getClientTimestamp();
        }
        Date messageDate2 = message2.getServerTimestamp();
        if (messageDate2 == null) {
            messageDate2 = message2.getClientTimestamp();
        }

        return sortDirection.getMultiplier() * messageDate1.compareTo(messageDate2);
    }

    public long getUserId() {
        return authorUserId;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public long getConversationId() {
        return conversationId;
    }

    @NonNull
    public ChatMessagePayload getPayload() {
        return payload;
    }

    @NonNull
    public ChatMessagePayloadType getPayloadType() {
        return payloadType;
    }

    @NonNull
    public Date getClientTimestamp() {
        return clientTimestamp;
    }

    @Nullable
    public Date getServerTimestamp() {
        return serverTimestamp;
    }

    /**
     * Order matters: the timestamp survives only if the state is already SYNCED_TO_SERVER. Calling
     * this on a CREATED_LOCALLY message stores the value, then setState(state) clears it again. A
     * later setState(SYNCED_TO_SERVER) does not bring it back.
     */
    public void setServerTimestamp(@NonNull final Date serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
        setState(state);
    }

    @NonNull
    public ChatMessageState getState() {
        return state;
    }

    /**
     * Keeps the rule that serverTimestamp is non-null only in the SYNCED_TO_SERVER state. In that
     * state clientTimestamp is overwritten with the server time. Leaving that state drops the
     * server timestamp, but clientTimestamp keeps the server value it was given.
     */
    public void setState(@NonNull final ChatMessageState state) {
        this.state = state;
        if ((serverTimestamp == null) || !isSyncedWithServer()) {
            serverTimestamp = null;
        } else {
            clientTimestamp = serverTimestamp;
        }
    }

    /**
     * Writes every persisted column read by the Cursor constructor. server_ts is put only when a
     * server timestamp exists, and the payload adds its own columns last.
     */
    public void fillContentValues(@NonNull final ContentValues contentValues) {
        contentValues.put("_id", id);
        contentValues.put("payload_type", payloadType.getId());
        contentValues.put("conversation_id", conversationId);
        contentValues.put("author_id", authorUserId);
        contentValues.put("client_ts", clientTimestamp.getTime());
        contentValues.put("state_id", state.getId());

        if (serverTimestamp != null) {
            contentValues.put("server_ts", serverTimestamp.getTime());
        }
        payload.fillContentValues(contentValues);
    }

    public boolean isFirstConversationMessage() {
        return isFirstConversationMessage;
    }

    public void setFirstConversationMessage(final boolean firstConversationMessage) {
        isFirstConversationMessage = firstConversationMessage;
    }

    public void setUser(@Nullable final ChatUser author) {
        this.author = author;
    }

    @Nullable
    public ChatUser getAuthor() {
        return author;
    }

    /**
     * Uses the same server-then-client fallback as compareMessages.
     */
    @NonNull
    public Date getDate() {
        return (serverTimestamp == null) ? clientTimestamp : serverTimestamp;
    }

    /**
     * True only in the FAILED_SENDING state.
     */
    public boolean shouldRetrySend() {
        return (ChatMessageState.FAILED_SENDING == state);
    }

    public boolean isSyncedWithServer() {
        return (ChatMessageState.SYNCED_TO_SERVER == state);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatMessage{" +
               "conversationId=" + conversationId +
               ", id=" + id +
               ", state=" + state +
               ", payload=" + payload +
               ", authorUserId=" + authorUserId +
               ", author=" + author +
               ", serverTimestamp=" + serverTimestamp +
               ", isFirstConversationMessage=" + isFirstConversationMessage +
               ", payloadType=" + payloadType +
               ", clientTimestamp=" + clientTimestamp +
               '}';
    }

    /**
     * Compares every field except author, so a change of state, a server timestamp or the
     * first-message flag makes two messages with the same id unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ChatMessage chatMessage = (ChatMessage) o;

        if (conversationId != chatMessage.conversationId) {
            return false;
        }
        if (authorUserId != chatMessage.authorUserId) {
            return false;
        }
        if (isFirstConversationMessage != chatMessage.isFirstConversationMessage) {
            return false;
        }
        if (!id.equals(chatMessage.id)) {
            return false;
        }
        if (payloadType != chatMessage.payloadType) {
            return false;
        }
        if (!payload.equals(chatMessage.payload)) {
            return false;
        }
        if (!clientTimestamp.equals(chatMessage.clientTimestamp)) {
            return false;
        }
        if (serverTimestamp != null ? !serverTimestamp.equals(chatMessage.serverTimestamp) : chatMessage
                .serverTimestamp != null) {
            return false;
        }
        return state == chatMessage.state;
    }

    /**
     * Uses the same fields as equals, author excluded. Each long is folded into an int by XOR-ing
     * its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (int) (conversationId ^ (conversationId >>> 32));
        result = 31 * result + (int) (authorUserId ^ (authorUserId >>> 32));
        result = 31 * result + payloadType.hashCode();
        result = 31 * result + payload.hashCode();
        result = 31 * result + clientTimestamp.hashCode();
        result = 31 * result + (serverTimestamp != null ? serverTimestamp.hashCode() : 0);
        result = 31 * result + state.hashCode();
        result = 31 * result + (isFirstConversationMessage ? 1 : 0);
        return result;
    }

    /**
     * Creates a message that exists only on this device: it gets a fresh id, the CREATED_LOCALLY
     * state and no server timestamp.
     */
    public static class Builder {

        private final long conversationId;
        private final long userId;

        @NonNull
        private final ChatMessagePayload payload;

        @Nullable
        private Date createdAt;


        public Builder(final long conversationId,
                       final long userId,
                       @NonNull final ChatMessagePayload payload) {
            this.conversationId = conversationId;
            this.userId = userId;
            this.payload = payload;
        }

        @NonNull
        public ChatMessage build() {
            final ChatMessagePayloadType payloadType;

            // The type is inferred from the payload. Null text gives IMAGE, whether or not an
            // image is present. Text without an image gives TEXT. Text together with an image
            // gives UNKNOWN.
            if (payload.getText() == null) {
                payloadType = ChatMessagePayloadType.IMAGE;
            } else if (!payload.hasImage()) {
                payloadType = ChatMessagePayloadType.TEXT;
            } else {
                payloadType = ChatMessagePayloadType.UNKNOWN;
            }

            // A new random UUID on each call, so building twice from one Builder gives two
            // messages with different ids.
            final String messageId = UUID.randomUUID().toString();

            // With no createdAt set, the time is taken when build runs, not when the Builder was
            // made.
            final Date messageCreatedAt = (createdAt == null) ? new Date() : createdAt;

            return new ChatMessage(messageId,
                                   conversationId,
                                   userId,
                                   payloadType,
                                   payload,
                                   messageCreatedAt,
                                   ChatMessageState.CREATED_LOCALLY);
        }

        /**
         * Returns this so the call can be chained before build.
         */
        public Builder createdAt(@NonNull final Date date) {
            this.createdAt = date;

            return this;
        }
    }
}
