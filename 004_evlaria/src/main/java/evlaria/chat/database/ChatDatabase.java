package evlaria.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.interfaces.ChatConversationStorage;
import evlaria.chat.interfaces.ChatDataStorage;
import evlaria.chat.interfaces.ChatMessageStorage;
import evlaria.chat.interfaces.ChatUserStorage;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;
import evlaria.db.SecureDatabase;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Chat storage for one signed-in user. Every read catches and logs its own errors and returns null
 * or an empty result, so callers never see a database exception.
 */
public class ChatDatabase extends SecureDatabase implements
        ChatConversationStorage, ChatMessageStorage, ChatUserStorage, ChatDataStorage {

    private static final String TAG = "ChatDatabase";
    private static final int PAGE_SIZE = 20;

    /**
     * Identifies the local user. getMessagesSinceLastRead uses it to exclude this user's own
     * messages from the unread ones.
     */
    public final long userId;

    public ChatDatabase(@NonNull final Context context, final long userId) {
        super(new ChatDbHelper(context), "chat_db.db");
        this.userId = userId;
    }

    /**
     * Mutates the given conversation through updateUnreadCount, then writes its resulting unread
     * count and read timestamp to its row. Returns the same instance, not a reloaded copy. Nothing
     * is written to Messages.
     */
    @NonNull
    public final ChatConversation markConversationRead(@NonNull final ChatConversation conversation,
                                                       @NonNull final Date lastReadDate,
                                                       @NonNull final Collection<ChatMessage> lastMessages) {
        conversation.updateUnreadCount(lastReadDate, lastMessages);
        final ContentValues values = new ContentValues();
        values.put("unread_count", conversation.getUnreadCount());
        values.put("last_message_read_ts", conversation.getLastReadDate().getTime());

        update("Conversations", values, "_id = ?", new String[]{String.valueOf(conversation.getId())});

        return conversation;
    }

    /**
     * Caller supplies the open writable database so this can run inside its transaction.
     * CONFLICT_REPLACE overwrites a row with the same key, so saving a message again updates it.
     * Failures are logged and swallowed so one bad message does not stop a batch.
     */
    public final void saveMessage(@NonNull final SQLiteDatabase writeableDb, @NonNull final ChatMessage message) {
        try {
            final ContentValues messageValues = new ContentValues();
            message.fillContentValues(messageValues);
            final long messageRowId = writeableDb.insertWithOnConflict("Messages", null, messageValues, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict signals failure with -1 rather than throwing.
            if (messageRowId < 0) {
                BringgLog.error(TAG, "error saving message " + message);
            }

        } catch (Throwable e) {
            BringgLog.error(TAG, "error saving message " + message + ", exception=" + Utils.stackTraceToString(e));
        }
    }

    /**
     * Expects the cursor on a Conversations row. user_ids holds a comma-separated id list. The
     * last message is looked up by id in a separate query, and a missing or empty id leaves it
     * null.
     */
    @NonNull
    public final ChatConversation readConversation(@NonNull final Cursor conversationCursor) {
        final String messageId = conversationCursor.getString(conversationCursor.getColumnIndex("last_message_id"));
        final ChatMessage lastMessage = getMessage(messageId);
        final String usersCommaSeparated = conversationCursor.getString(conversationCursor.getColumnIndex("user_ids"));
        final Collection<Long> userIds = stringToLongList(usersCommaSeparated);
        return new ChatConversation(conversationCursor, userIds, lastMessage);
    }

    @Nullable
    public final Collection<ChatMessage> queryMessages(@NonNull final String selection, @NonNull final String[] selectionArgs) {
        try (final Cursor messageCursor = query(
                "Messages", ChatDbHelper.Message.Projections.ALL_COLUMNS,
                selection, selectionArgs, "client_ts DESC")) {
            if (messageCursor == null || !messageCursor.moveToFirst()) {
                return null;
            } else {
                final Collection<ChatMessage> messages = new ArrayList<>(messageCursor.getCount());
                while (!messageCursor.isAfterLast()) {
                    messages.add(readMessage(messageCursor));
                    messageCursor.moveToNext();
                }

                return messages;
            }

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
            return null;
        }
    }

    @NonNull
    public final ChatMessage readMessage(@NonNull final Cursor messageCursor) {
        final ChatMessage message = new ChatMessage(messageCursor);
        final long messageUserId = message.getUserId();
        ChatUser user = null;
        try (final Cursor messageUserCursor = query(
                "Users", ChatDbHelper.User.Projections.ALL_COLUMNS,
                "_id = ?", new String[]{String.valueOf(messageUserId)}, null)) {
            if (messageUserCursor != null && messageUserCursor.moveToFirst()) {
                user = new ChatUser(messageUserCursor);
            }

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
        }


        if (user == null) {
            BringgLog.error(TAG, "error getting message user, user not found, userId=" + messageUserId + ", message=" + message);
        } else {
            message.setUser(user);
        }

        return message;
    }

    // Messages of the conversation since its last read date, excluding the ones sent by this user
    @NonNull
    public final Collection<ChatMessage> getMessagesSinceLastRead(@NonNull final ChatConversation conversation) {
        final long lastReadMs = conversation.getLastReadDate().getTime();
        // The lower bound is inclusive. A message whose server_ts equals the last read time still
        // counts as unread here.
        final Collection<ChatMessage> messagesSinceReadDate =
                queryMessages("conversation_id = ? AND server_ts >= ?",
                        new String[]{String.valueOf(conversation.getId()), String.valueOf(lastReadMs)});
        // Copying into a HashSet removes duplicates by ChatMessage equality and drops the
        // newest-first order from queryMessages. A null result (no rows or a query error) becomes
        // an empty set.
        final Collection<ChatMessage> messages = new HashSet<>(messagesSinceReadDate != null ? messagesSinceReadDate : Collections.<ChatMessage>emptyList());
        final Collection<ChatMessage> myMessages = new LinkedList<>();

        // Own messages are collected first and removed afterwards, because removing from the set
        // while iterating it would throw ConcurrentModificationException.
        for (final ChatMessage message : messages) {
            if (message.getUserId() == userId) {
                myMessages.add(message);
            }
        }

        messages.removeAll(myMessages);

        return messages;
    }

    /**
     * Recomputes unread state for each conversation and returns only those that still have unread
     * messages, keyed in input order. Conversations with no foreign messages since their read date
     * are skipped entirely and not written back.
     */
    @NonNull
    public final Map<ChatConversation, Collection<ChatMessage>> updateUnreadCounts(@NonNull final List<ChatConversation> conversations) {
        final Map<ChatConversation, Collection<ChatMessage>> unreadMap = new LinkedHashMap<>(conversations.size());
        for (final ChatConversation conversation : conversations) {
            // Read date captured before updateUnreadCount, which may move it, so the change can be
            // detected below.
            final Date readDate = conversation.getLastReadDate();
            final Collection<ChatMessage> messagesSinceReadDate = getMessagesSinceLastRead(conversation);
            if (!messagesSinceReadDate.isEmpty()) {
                final Collection<ChatMessage> lastUnreadMessages = conversation.updateUnreadCount(conversation.getLastReadDate(), messagesSinceReadDate);
                if (!lastUnreadMessages.isEmpty()) {
                    unreadMap.put(conversation, lastUnreadMessages);
                }
                // persist the read date only when updating the unread count moved it
                final Date newReadDate = conversation.getLastReadDate();
                if (!newReadDate.equals(readDate)) {
                    markConversationRead(conversation, newReadDate, lastUnreadMessages);
                }
            }
        }

        return unreadMap;
    }

    @Override
    @WorkerThread
    @NonNull
    public Collection<ChatConversation> getConversations(final int page) {
        try (final Cursor conversationCursor = query("Conversations", ChatDbHelper.Conversation.Projections.ALL_COLUMNS, null, null, "_id")) {
            // Paging starts at row PAGE_SIZE * page (page 2 starts at row 40) and then reads at
            // most PAGE_SIZE rows. If the offset is past the last row,
            // moveToPosition fails and an empty list is returned. Rows are ordered by _id so
            // pages are stable between calls.
            if (conversationCursor != null && conversationCursor.moveToPosition(PAGE_SIZE * page)) {
                final List<ChatConversation> conversations = new LinkedList<>();
                while (!conversationCursor.isAfterLast() && conversations.size() < PAGE_SIZE) {
                    conversations.add(readConversation(conversationCursor));
                    conversationCursor.moveToNext();
                }

                return conversations;
            }

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
        }

        return Collections.emptyList();
    }

    @Override
    @WorkerThread
    @NonNull
    public Map<ChatConversation, Collection<ChatMessage>> getUnreadMessages() {
        // The stored unread_count is only a prefilter. The real counts are recomputed from
        // messages in updateUnreadCounts, which may also persist new values.
        try (final Cursor conversationCursor = query("Conversations", ChatDbHelper.Conversation.Projections.ALL_COLUMNS, "unread_count > ?", new String[]{"0"}, null)) {
            final List<ChatConversation> conversations = new LinkedList<>();
            if (conversationCursor != null && conversationCursor.moveToFirst()) {
                while (!conversationCursor.isAfterLast()) {
                    conversations.add(readConversation(conversationCursor));
                    conversationCursor.moveToNext();
                }
            }

            return updateUnreadCounts(conversations);

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
        }

        return Collections.emptyMap();
    }

    @Override
    @WorkerThread
    @Nullable
    public ChatConversation getTaskConversation(final long taskId) {
        try (final Cursor conversationCursor = query("Conversations", ChatDbHelper.Conversation.Projections.ALL_COLUMNS, "task_id = ?", new String[]{String.valueOf(taskId)}, null)) {
            if (conversationCursor != null && conversationCursor.moveToFirst()) {
                return readConversation(conversationCursor);
            }

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversations from db , error=" + Utils.stackTraceToString(e));
        }

        return null;
    }

    @Override
    @WorkerThread
    public void storeConversations(@NonNull final Collection<ChatConversation> conversations) {
        try {
            SQLiteDatabase db = getWritableDB();
            if (db == null) {
                BringgLog.error(TAG, "error storing conversations, chat db was already destroyed");
            } else {
                db.beginTransaction();
                for (final ChatConversation conversation : conversations) {
                    final ContentValues conversationValues = new ContentValues();
                    conversation.fillValues(conversationValues);
                    try {
                        // replace returns -1 on failure. The last message is saved only when its
                        // conversation row was written.
                        final long conversationRowId = db.replace("Conversations", null, conversationValues);
                        if (conversationRowId > -1) {
                            final ChatMessage lastMessage = conversation.getLastMessage();
                            if (lastMessage != null) {
                                saveMessage(db, lastMessage);
                            }

                        } else {
                            BringgLog.error(TAG, "error saving conversation " + conversation);
                        }

                    } catch (Throwable e) {
                        BringgLog.error(TAG, "error saving conversation " + conversation + ", error=" + Utils.stackTraceToString(e));
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            }

        } catch (Throwable e) {
            BringgLog.error(TAG, "error saving conversation list" + Utils.stackTraceToString(e));
        }
    }

    @Override
    @WorkerThread
    public void deleteAllConversations() {
        delete("Conversations", null, null);
    }

    @Override
    @WorkerThread
    public boolean deleteConversation(final long conversationId) {
        // delete returns the number of rows removed, so this is true even when no row matched and
        // 0 rows were deleted.
        return delete("Conversations",
                "_id = ?", new String[]{String.valueOf(conversationId)}) > -1;
    }

    @Override
    @WorkerThread
    public void deleteTaskConversation(final long taskId) {
        delete("Conversations",
                "task_id = ?", new String[]{String.valueOf(taskId)});
    }

    @Override
    @WorkerThread
    @Nullable
    public ChatConversation updateLastMessageRead(final long conversationId, @NonNull final Date lastReadMessageTs) {
        final ChatConversation conversation = getConversation(conversationId);
        if (conversation == null) {
            BringgLog.error(TAG, "error marking last read message - conversation not found in db, conversationId=" + conversationId);
            return null;
        } else {
            return markConversationRead(conversation, lastReadMessageTs, getMessagesSinceLastRead(conversation));
        }
    }

    @NonNull
    @Override
    @WorkerThread
    public Collection<ChatMessage> getMessagesBefore(final long conversationId, @NonNull final Date date) {
        // Strictly earlier than the given client time, so a message at exactly that time is
        // excluded.
        final Collection<ChatMessage> messages = queryMessages("conversation_id = ? AND client_ts < ?",
                new String[]{String.valueOf(conversationId), String.valueOf(date.getTime())});
        return messages != null ? messages : Collections.<ChatMessage>emptyList();
    }

    @NonNull
    @Override
    @WorkerThread
    public Collection<ChatMessage> getUnSentMessages() {
        // Anything not yet in the synced-to-server state counts as unsent, whatever its other
        // state.
        final Collection<ChatMessage> messages = queryMessages("state_id != ?", new String[]{String.valueOf(ChatMessageState.SYNCED_TO_SERVER.getId())});
        return messages != null ? messages : Collections.<ChatMessage>emptyList();
    }

    @Override
    @WorkerThread
    public void storeMessages(@NonNull final Collection<ChatMessage> chatMessages) {
        try {
            final SQLiteDatabase db = getWritableDB();
            if (db == null) {
                BringgLog.error(TAG, "error storing messages, chat db was already destroyed");
            } else {
                db.beginTransaction();

                for (final ChatMessage message : chatMessages) {
                    saveMessage(db, message);
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            }

        } catch (Throwable e) {
            BringgLog.error(TAG, "error storing messages, db error=" + Utils.stackTraceToString(e));
        }
    }

    @Override
    @WorkerThread
    public void deleteMessage(@NonNull final String messageId) {
        delete("Messages",
                "_id = ?", new String[]{messageId});
    }

    @Override
    @WorkerThread
    public void deleteAllMessages() {
        delete("Messages", null, null);
    }

    @WorkerThread
    @Nullable
    public Collection<ChatUser> getUsers(@NonNull final Collection<Long> userIds) {
        // The ids are joined straight into the IN list, for example 3 and 7 become "IN (3,7)".
        // Returns null when no user matches or the query fails.
        try (final Cursor userCursor = rawQuery("SELECT " + TextUtils.join(",", ChatDbHelper.User.Projections.ALL_COLUMNS)
                + " FROM " + "Users"
                + " WHERE " + "_id" + " IN (" + TextUtils.join(",", userIds) + ")")) {
            if (userCursor == null || !userCursor.moveToFirst()) {
                return null;

            } else {
                final Collection<ChatUser> users = new ArrayList<>(userCursor.getCount());
                while (!userCursor.isAfterLast()) {
                    users.add(new ChatUser(userCursor));
                    userCursor.moveToNext();
                }

                return users;
            }

        } catch (final Exception e) {
            BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
        }

        return null;
    }

    @WorkerThread
    @NonNull
    @Override
    public Collection<ChatUser> getAllUsers() {
        try (final Cursor userCursor = query("Users", ChatDbHelper.User.Projections.ALL_COLUMNS, null, null, null)) {
            if (userCursor != null && userCursor.moveToFirst()) {
                final Collection<ChatUser> users = new LinkedList<>();
                while (!userCursor.isAfterLast()) {
                    users.add(new ChatUser(userCursor));
                    userCursor.moveToNext();
                }

                return users;
            }

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
        }

        return Collections.emptyList();
    }

    @Override
    @WorkerThread
    public void storeUsers(@NonNull final Collection<ChatUser> users) {
        try {
            SQLiteDatabase db = getWritableDB();
            if (db == null) {
                BringgLog.error(TAG, "error storing users, chat db was already destroyed");

            } else {
                db.beginTransaction();

                final Collection<ChatUser> succeededStorage = new ArrayList<>(users.size());
                for (final ChatUser user : users) {
                    try {
                        final ContentValues userValues = new ContentValues();
                        user.fillContentValues(userValues);
                        final long userRowId = db.insertWithOnConflict("Users", null, userValues, SQLiteDatabase.CONFLICT_REPLACE);
                        if (userRowId > -1L) {
                            succeededStorage.add(user);
                        } else {
                            BringgLog.error(TAG, "error saving user " + user);
                        }

                    } catch (final Throwable e) {
                        BringgLog.error(TAG, "error saving user " + user + ", exception=" + Utils.stackTraceToString(e));
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            }

        } catch (final Throwable e) {
            BringgLog.error(TAG, "error storing users, db error=" + Utils.stackTraceToString(e));
        }
    }

    @Override
    @WorkerThread
    public void deleteAllUsers() {
        delete("Users", null, null);
    }

    @Override
    @WorkerThread
    public void clearAllData() {
        // Messages, then conversations, then users. Each delete runs separately with no shared
        // transaction.
        deleteAllMessages();
        deleteAllConversations();
        deleteAllUsers();
    }

    @Nullable
    @WorkerThread
    @Override
    public ChatConversation getConversation(final long conversationId) {
        try (final Cursor conversationCursor = query("Conversations", ChatDbHelper.Conversation.Projections.ALL_COLUMNS, "_id = ?", new String[]{String.valueOf(conversationId)}, null)) {
            if (conversationCursor != null && conversationCursor.moveToFirst()) {
                return readConversation(conversationCursor);
            }

        } catch (Exception e) {
            BringgLog.error(TAG, "error getting conversation from db, error=" + Utils.stackTraceToString(e));
        }

        return null;
    }

    @WorkerThread
    @Nullable
    @Override
    public ChatMessage getMessage(@Nullable final String messageId) {
        // Null or empty ids short-circuit to null without querying. readConversation relies on
        // this when a conversation has no last message.
        if (TextUtils.isEmpty(messageId)) {
            return null;
        } else {
            try (final Cursor messageCursor = query("Messages", ChatDbHelper.Message.Projections.ALL_COLUMNS, "_id = ?", new String[]{messageId}, null)) {
                if (messageCursor != null && messageCursor.moveToFirst()) {
                    return readMessage(messageCursor);
                }

            } catch (Exception e) {
                BringgLog.error(TAG, "error getting conversations from db, error=" + Utils.stackTraceToString(e));
            }

            return null;
        }
    }
}
