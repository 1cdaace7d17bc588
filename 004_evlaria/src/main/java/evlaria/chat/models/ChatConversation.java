package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.enums.ConversationType;
import evlaria.chat.network.api.serialize.ConversationTypeSerializer;
import evlaria.chat.network.api.serialize.ServerTimestampSerializer;
import evlaria.db.SecureDatabase;
import evlaria.util.SortDirection;
import evlaria.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Conversation model shared by the JSON API, via the serialized names, and the local database, via
 * the cursor constructor and fillValues. Equality and hashing cover server-visible state but not
 * users or firstMessageDate.
 */
public class ChatConversation {

    @SerializedName("id")
    private final long id;

    @SerializedName("title")
    @Nullable
    private final String title;

    @SerializedName("image_url")
    @Nullable
    private final String imageURL;

    @SerializedName("user_ids")
    @NonNull
    private final Collection<Long> userIds;

    @SerializedName(value = "type", alternate = "conversation_type")
    @JsonAdapter(ConversationTypeSerializer.class)
    @NonNull
    private final ConversationType type;

    @SerializedName("last_message")
    @Nullable
    private ChatMessage lastMessage;

    @SerializedName("unread_count")
    private int unreadCount;

    @SerializedName("task_id")
    @Nullable
    private final Long taskId;

    @SerializedName("created_at")
    @JsonAdapter(ServerTimestampSerializer.class)
    @NonNull
    private final Date createdAt;

    @SerializedName("last_read")
    @JsonAdapter(ServerTimestampSerializer.class)
    @Nullable
    private Date lastReadDate;

    /**
     * Transient, so it is never read from or written to JSON; it only comes from the local
     * database's first_message_ts column.
     */
    @Nullable
    private transient Date firstMessageDate;

    private Collection<ChatUser> users;
    /**
     * Starts true so a conversation with no loaded users reports missing users until addUser
     * proves otherwise.
     */
    private boolean hasMissingUsers = true;


    public ChatConversation(final long id,
                            @Nullable final String title,
                            @Nullable final String imageURL,
                            @NonNull final Collection<Long> userIds,
                            @NonNull final ConversationType type,
                            @Nullable final Long taskId,
                            final int unreadCount,
                            @Nullable final ChatMessage lastMessage,
                            @NonNull final Date creationDate,
                            final long firstMessageDateTimestamp) {
        this.id = id;
        this.title = title;
        this.imageURL = imageURL;
        // Copies into an insertion-ordered set, so duplicate ids collapse and later changes to the
        // caller's collection do not leak in.
        this.userIds = new LinkedHashSet<>(userIds);
        this.type = type;
        // A task id is kept only for TASK conversations, because isTaskConversation tests taskId
        // for null and sorting depends on it.
        this.taskId = (ConversationType.TASK == type) ? taskId : null;
        this.unreadCount = unreadCount;
        this.lastMessage = lastMessage;
        this.createdAt = creationDate;

        // Zero or a negative value means no first message date; a database column left empty reads
        // as 0.
        if (firstMessageDateTimestamp > 0) {
            this.firstMessageDate = new Date(firstMessageDateTimestamp);
        }
    }

    public ChatConversation(@NonNull final Cursor cursor,
                            @NonNull final Collection<Long> userIds,
                            @Nullable final ChatMessage lastMessage) {
        // The task_id column reads as 0 when null, but the delegated constructor drops it unless
        // the type is TASK.
        this(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
             cursor.getString(cursor.getColumnIndex("title")),
             cursor.getString(cursor.getColumnIndex("image_url")),
             userIds,
             ConversationType.getByName(cursor.getString(cursor.getColumnIndex("type_name"))),
             cursor.getLong(cursor.getColumnIndex("task_id")),
             cursor.getInt(cursor.getColumnIndex("unread_count")),
             lastMessage,
             new Date(cursor.getLong(cursor.getColumnIndex("created_at_ts"))),
             cursor.getLong(cursor.getColumnIndex("first_message_ts")));

        final long lastReadMessageTimestamp = cursor.getLong(cursor.getColumnIndex("last_message_read_ts"));

        // A zero timestamp leaves lastReadDate null, so getLastReadDate falls back to the creation
        // date.
        if (lastReadMessageTimestamp > 0) {
            setLastReadTimestamp(lastReadMessageTimestamp);
        }
    }

    @NonNull
    public static List<ChatConversation> sortConversations(@NonNull final Collection<ChatConversation> conversations,
                                                           @NonNull final SortDirection sortDirection) {
        return sortConversationList(new ArrayList<>(conversations), sortDirection);
    }

    @NonNull
    public static List<ChatConversation> sortConversationList(@NonNull final List<ChatConversation> conversations,
                                                              @NonNull final SortDirection sortDirection) {
        Collections.sort(conversations, (conversation1, conversation2) -> compareConversations(sortDirection,
                                                                                               conversation1,
                                                                                               conversation2));
        return conversations;
    }

    /**
     * Conversations with unread messages come first, then non-task before task conversations, then
     * ones with a last message before ones without. Only the final date comparison follows
     * sortDirection; the earlier rules keep the same order either way.
     */
    public static int compareConversations(final SortDirection sortDirection,
                                           final ChatConversation conversation1,
                                           final ChatConversation conversation2) {
        if (conversation1.getUnreadCount() > 0 && conversation2.getUnreadCount() == 0) {
            return -1;
        }
        if (conversation2.getUnreadCount() > 0 && conversation1.getUnreadCount() == 0) {
            return 1;
        }
        if (!conversation1.isTaskConversation() && conversation2.isTaskConversation()) {
            return -1;
        }
        if (!conversation2.isTaskConversation() && conversation1.isTaskConversation()) {
            return 1;
        }

        final ChatMessage lastMessage1 = conversation1.getLastMessage();
        final ChatMessage lastMessage2 = conversation2.getLastMessage();

        if (lastMessage1 == null && lastMessage2 == null) {
            final Date createdAt1 = conversation1.getCreatedAt();
            final Date createdAt2 = conversation2.getCreatedAt();

            // With no messages on either side, creation dates are compared, scaled by the
            // direction's multiplier.
            return sortDirection.getMultiplier() * createdAt1.compareTo(createdAt2);
        } else if (lastMessage1 != null && lastMessage2 == null) {
            return -1;
        } else if (lastMessage1 == null) {
            return 1;
        }

        // A message not yet confirmed by the server has no server timestamp, so its client
        // timestamp stands in.
        Date lastMessageDate1 = lastMessage1.getServerTimestamp();
        if (lastMessageDate1 == null) {
            lastMessageDate1 = lastMessage1.getClientTimestamp();
        }
        Date lastMessageDate2 = lastMessage2.getServerTimestamp();
        if (lastMessageDate2 == null) {
            lastMessageDate2 = lastMessage2.getClientTimestamp();
        }

        return sortDirection.getMultiplier() * lastMessageDate1.compareTo(lastMessageDate2);
    }

    public final void setLastReadTimestamp(final long timestamp) {
        setLastReadDate(new Date(timestamp));
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getImageURL() {
        return imageURL;
    }

    @NonNull
    public ConversationType getType() {
        return type;
    }

    @Nullable
    public Long getTaskId() {
        return taskId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Nullable
    public Date getLastMessageDate() {
        return (lastMessage == null) ? null : lastMessage.getDate();
    }

    @Nullable
    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(@NonNull final ChatMessage message) {
        this.lastMessage = message;
    }

    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    @NonNull
    public Collection<Long> getUserIds() {
        // Read-only view; the ids can only be set through the constructor.
        return Collections.unmodifiableCollection(userIds);
    }

    public boolean isTaskConversation() {
        return (taskId != null);
    }

    @Nullable
    public Date getFirstMessageDate() {
        return firstMessageDate;
    }

    /**
     * Users are kept in a copy-on-write set so readers of getUsers can iterate while users are
     * added. The full id check runs only once the count is large enough, because fewer users than
     * ids always means some are missing.
     */
    public void addUser(@NonNull final ChatUser user) {
        if (users == null) {
            users = new CopyOnWriteArraySet<>();
        }
        users.add(user);

        if (users.size() < userIds.size()) {
            hasMissingUsers = true;
        } else {
            final Set<Long> usersIdSet = new HashSet<>();

            for (final ChatUser chatUser : getUsers()) {
                usersIdSet.add(chatUser.getId());
            }
            // Matches by id, so extra users or duplicates of the same id cannot hide an id that is
            // still absent.
            hasMissingUsers = !usersIdSet.containsAll(userIds);
        }
    }

    @NonNull
    public Collection<ChatUser> getUsers() {
        return (users == null) ? Collections.emptyList() : Collections.unmodifiableCollection(users);
    }

    public boolean isGroupConversation() {
        return (userIds.size() > 2);
    }

    @NonNull
    public Date getLastReadDate() {
        return (lastReadDate == null) ? getCreatedAt() : lastReadDate;
    }

    /**
     * Passes an empty list, so only the read date changes and unreadCount is left as it is.
     */
    public void setLastReadDate(@NonNull final Date lastReadDate) {
        updateUnreadCount(lastReadDate, Collections.emptyList());
    }

    /**
     * Records the read date, then recounts unread as the messages dated strictly after it and
     * returns them. With a null or empty list unreadCount stays unchanged. Example: read date
     * 10:00 with messages at 09:59, 10:00 and 10:01 gives an unread count of 1.
     */
    @NonNull
    public Collection<ChatMessage> updateUnreadCount(@NonNull final Date lastReadDate,
                                                     @Nullable final Collection<ChatMessage> unreadMessages) {
        this.lastReadDate = lastReadDate;
        if (unreadMessages == null || unreadMessages.isEmpty()) {
            return Collections.emptyList();
        }

        final Collection<ChatMessage> messagesAfterReadTimestamp = new LinkedList<>();

        for (final ChatMessage chatMessage : unreadMessages) {
            if (chatMessage.getDate().after(lastReadDate)) {
                messagesAfterReadTimestamp.add(chatMessage);
            }
        }
        unreadCount = messagesAfterReadTimestamp.size();

        return messagesAfterReadTimestamp;
    }

    public boolean hasMissingUsers() {
        return hasMissingUsers;
    }

    public void setLastMessageState(@NonNull final ChatMessageState messageState) {
        if (lastMessage != null) {
            lastMessage.setState(messageState);
        }
    }

    /**
     * Optional columns are written only when set, so an update built from these values leaves the
     * stored last message, first message date and last read date in place when they are null here.
     */
    public void fillValues(@NonNull final ContentValues values) {
        values.put(BaseColumns._ID, id);
        values.put("title", title);
        values.put("image_url", imageURL);
        values.put("user_ids", SecureDatabase.arrayToString(userIds));
        values.put("type_name", type.name());
        values.put("unread_count", unreadCount);
        values.put("created_at_ts", createdAt.getTime());
        values.put("task_id", taskId);

        if (lastMessage != null) {
            values.put("last_message_id", lastMessage.getId());
        }
        if (firstMessageDate != null) {
            values.put("first_message_ts", firstMessageDate.getTime());
        }
        if (lastReadDate != null) {
            values.put("last_message_read_ts", lastReadDate.getTime());
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatConversation{" +
               "id=" + id +
               ", title='" + title + '\'' +
               ", imageURL='" + imageURL + '\'' +
               ", userIds=" + userIds +
               ", type=" + type +
               ", lastMessage=" + lastMessage +
               ", unreadCount=" + unreadCount +
               ", taskId=" + taskId +
               ", createdAt=" + TimeUtil.toString(createdAt) +
               ", firstMessageTimestamp=" + TimeUtil.toString(firstMessageDate) +
               '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ChatConversation that = (ChatConversation) o;

        if (id != that.id) {
            return false;
        }
        if (unreadCount != that.unreadCount) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (imageURL != null ? !imageURL.equals(that.imageURL) : that.imageURL != null) {
            return false;
        }
        // Only checks that this side contains the other's ids, so {1,2} equals {1}; hashCode uses
        // the full set, so such objects can still hash differently.
        if (!userIds.containsAll(that.userIds)) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        if (lastMessage != null ? !lastMessage.equals(that.lastMessage) : that.lastMessage != null) {
            return false;
        }
        if (taskId != null ? !taskId.equals(that.taskId) : that.taskId != null) {
            return false;
        }
        if (!createdAt.equals(that.createdAt)) {
            return false;
        }
        return lastReadDate != null ? lastReadDate.equals(that.lastReadDate) : that.lastReadDate == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (imageURL != null ? imageURL.hashCode() : 0);
        result = 31 * result + userIds.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (lastMessage != null ? lastMessage.hashCode() : 0);
        result = 31 * result + unreadCount;
        result = 31 * result + (taskId != null ? taskId.hashCode() : 0);
        result = 31 * result + createdAt.hashCode();
        result = 31 * result + (lastReadDate != null ? lastReadDate.hashCode() : 0);
        return result;
    }
}
