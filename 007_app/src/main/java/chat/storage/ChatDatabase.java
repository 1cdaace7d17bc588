/*
 * Keeps a per-app SQLite store of chat conversations, messages, participants and users, and maps
 * rows to and from Conversation, Message and User objects. One shared helper comes from
 * getInstance. Its constructor opens the write and read handles that every other method uses
 * directly. Writes go through ContentValues or bound SQL. Reads walk a Cursor by fixed column
 * position, so they rely on the column order in the CREATE strings. Conversation and message rows
 * are scoped to the local client through their user_id column, and many queries filter on it
 * together with conversation_id.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending SQLiteOpenHelper means the framework calls onCreate or onUpgrade the first time the
 * constructor opens the database file.
 */
public final class ChatDatabase extends SQLiteOpenHelper {
    /**
     * Both handles are opened once in the constructor and shared by every method. No method here
     * closes them.
     */
    public SQLiteDatabase writeDb, readDb;

    /**
     * Set by the first getInstance call and returned to every later caller. The helper is built
     * from the Context of that first call only.
     */
    public static ChatDatabase instance;
    /**
     * Guards the null check and the construction in getInstance, so two threads cannot each build
     * a helper.
     */
    public static Object lock = new Object();

    private static final String DB_NAME_SUFFIX = "com.milatro.db";

    /**
     * A fresh install gets every column through version 14 from this string. getConversation reads
     * these columns by position, from 0 for id to 28 for last_sender_avatar.
     * UNIQUE(conversation_id,user_id) allows one row per conversation per local client, so a
     * second insert of the same pair fails.
     */
    private static final String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS conversations (id INTEGER PRIMARY KEY,local_id TEXT," +
            "conversation_id TEXT,name TEXT,is_group INTEGER DEFAULT 0,is_distinct INTEGER DEFAULT 0,user_id TEXT,last_update_time INTEGER," +
            "last_message_text TEXT,last_sender_id TEXT,last_message_type INTEGER,total_unread INTEGER,creator TEXT," +
            "last_time_new_message INTEGER,last_message_state INTEGER,type INTEGER,state INTEGER,last_sequence INTEGER,last_message_id TEXT," +
            "created_at INTEGER,last_message TEXT,last_msg_seq_received INTEGER,pinned_msg_id TEXT, channel_type INTEGER," +
            "ended INTEGER DEFAULT 0, oa_id TEXT, custom_data TEXT, last_sender_name TEXT, last_sender_avatar TEXT, " +
            "UNIQUE(conversation_id,user_id))";

    /**
     * Positions 0 to 32 of this column list are the indexes the three message readers use.
     * UNIQUE(message_id,user_id) rejects a second row with the same server id for the same client.
     * Under SQLite rules, rows whose message_id is still NULL never collide with each other.
     */
    private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY,message_id TEXT,local_id TEXT," +
            "conv_local_id TEXT,conversation_id TEXT,author TEXT,create_at INTEGER,server_created_at INTEGER,update_at INTEGER,state INTEGER," +
            "type INTEGER,file_path TEXT,thumbnail TEXT,latitude REAL,longitude REAL,address TEXT,sequence INTEGER,message_type INTEGER," +
            "text TEXT,file_url TEXT,thumbnail_url TEXT,duration INTEGER,ratio REAL,contact TEXT,file_name TEXT,file_length INTEGER," +
            "user_id TEXT,sticker_category TEXT,sticker_name TEXT,custom_data TEXT,deleted INTEGER DEFAULT 0, author_name TEXT," +
            "author_avatar TEXT,UNIQUE(message_id,user_id))";

    /**
     * There is no UNIQUE constraint here, so nothing stops two rows with the same conversation_id
     * and user_id. The seq readers sort descending and take the first row, so they return the
     * largest value when such duplicates exist.
     */
    private static final String CREATE_PARTICIPANT_TABLE = "CREATE TABLE IF NOT EXISTS participants (id INTEGER PRIMARY KEY,conversation_id TEXT," +
            "user_id TEXT,last_msg_received_seq INTEGER,last_msg_seen_seq INTEGER,role TEXT)";

    /**
     * user_id is UNIQUE, so insertUser on an id that is already stored fails, and changes to an
     * existing user go through updateUser.
     */
    private static final String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY,user_id TEXT UNIQUE,full_name TEXT," +
            "avatar TEXT)";

    /**
     * Created by onCreate and altered or dropped only by onUpgrade. No other method here reads or
     * writes this table.
     */
    private static final String CREATE_CHAT_REQUEST_TABLE = "CREATE TABLE IF NOT EXISTS chatRequest(id INTEGER PRIMARY KEY,conversation_id TEXT," +
            "state INTEGER,name TEXT,created_at INTEGER,updated_at INTEGER,user_id TEXT,customer_Id TEXT,channel_type INTEGER," +
            "request_type INTEGER,transfer_from TEXT,transfer_from_name TEXT,transfer_from_avatar TEXT, UNIQUE(conversation_id,user_id))";

    /**
     * These CREATE INDEX statements lack IF NOT EXISTS, so each may run only once per database;
     * onCreate runs them once.
     */
    private static final String CREATE_CONVERSATION_INDEX = "CREATE INDEX conv_id_index ON conversations(conversation_id)";

    private static final String CREATE_MESSAGE_INDEX = "CREATE INDEX author_index ON messages(author)";

    private static final String CREATE_PARTICIPANT_INDEX = "CREATE INDEX par_conv_id_index ON participants(conversation_id)";

    private static final String CREATE_CHAT_REQUEST_INDEX = "CREATE INDEX request_index ON chatRequest(conversation_id)";

    public ChatDatabase(Context context) {
        // The file name is the package name followed by DB_NAME_SUFFIX, so each app gets its own
        // file. Raising the schema number 14 runs onUpgrade on existing installs, and each new
        // step there must be guarded by the version it introduces.
        super(context, context.getPackageName() + DB_NAME_SUFFIX, null, 14);
        // Opening the handles here makes any pending onCreate or onUpgrade run at construction, on
        // whichever thread first calls getInstance, rather than on the first query.
        writeDb = getWritableDatabase();
        readDb = getReadableDatabase();
    }

    /**
     * Returns the shared helper and builds it on the first call. Later calls ignore their Context
     * argument.
     */
    public static ChatDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) instance = new ChatDatabase(context);
            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. These tables already carry every
        // column through version 14, so a new install never goes through onUpgrade.
        db.execSQL(CREATE_CONVERSATION_TABLE);
        db.execSQL(CREATE_MESSAGE_TABLE);
        db.execSQL(CREATE_PARTICIPANT_TABLE);
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_CHAT_REQUEST_TABLE);
        // The indexes come after the tables because CREATE INDEX fails on a table that does not
        // exist yet.
        db.execSQL(CREATE_CONVERSATION_INDEX);
        db.execSQL(CREATE_MESSAGE_INDEX);
        db.execSQL(CREATE_PARTICIPANT_INDEX);
        db.execSQL(CREATE_CHAT_REQUEST_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block requires oldVersion at or below its step and newVersion above it, so one call
        // applies every pending step in order. For example, an upgrade from 9 to 14 runs the
        // blocks guarded by 9, 10, 11, 12 and 13. This first block fires only when starting from
        // exactly version 1.
        if (oldVersion == 1 && newVersion >= 2) {
            String sql = "ALTER TABLE conversations ADD COLUMN last_sequence INTEGER";
            db.execSQL(sql);
        }
        // From this block on the guards use <=, so an install at any earlier version also takes
        // the step.
        if (oldVersion <= 2 && newVersion > 2) {
            String sql = "ALTER TABLE messages ADD COLUMN sticker_category TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE messages ADD COLUMN sticker_name TEXT";
            db.execSQL(sql);
        }
        // Only this step catches failures: an ALTER that throws here is logged, and the later
        // steps still run. An exception in any other block propagates out of onUpgrade.
        if (oldVersion <= 3 && newVersion > 3) {
            try {
                String sql = "ALTER TABLE conversations ADD COLUMN last_message_id TEXT";
                db.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion <= 4 && newVersion > 4) {
            String sql = "ALTER TABLE conversations ADD COLUMN created_at INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE conversations ADD COLUMN last_message TEXT";
            db.execSQL(sql);
        }
        if (oldVersion <= 5 && newVersion > 5) {
            String sql = "ALTER TABLE messages ADD COLUMN custom_data TEXT";
            db.execSQL(sql);
        }
        if (oldVersion <= 6 && newVersion > 6) {
            String sql = "ALTER TABLE conversations ADD COLUMN last_msg_seq_received INTEGER";
            db.execSQL(sql);
        }
        if (oldVersion <= 7 && newVersion > 7) {
            String sql = "ALTER TABLE conversations ADD COLUMN pinned_msg_id TEXT";
            db.execSQL(sql);
        }
        // These ALTERs add ended and deleted without the DEFAULT 0 that onCreate declares, so rows
        // that already exist hold NULL there. The readers count a flag as true only when the value
        // is 1.
        if (oldVersion <= 8 && newVersion > 8) {
            String sql = "ALTER TABLE conversations ADD COLUMN channel_type INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE conversations ADD COLUMN ended INTEGER";
            db.execSQL(sql);

            sql = "ALTER TABLE messages ADD COLUMN deleted INTEGER";
            db.execSQL(sql);

            sql = "ALTER TABLE participants ADD COLUMN role TEXT";
            db.execSQL(sql);
        }

        // The chatRequest columns added in this block and the next go away with the table in the
        // block guarded by 11. An upgrade from 9 or 10 therefore adds them and then drops the
        // whole table.
        if (oldVersion <= 9 && newVersion > 9) {
            String sql = "ALTER TABLE chatRequest ADD COLUMN channel_type INTEGER";
            db.execSQL(sql);

            sql = "ALTER TABLE chatRequest ADD COLUMN request_type INTEGER";
            db.execSQL(sql);

            sql = "ALTER TABLE chatRequest ADD COLUMN transfer_from TEXT";
            db.execSQL(sql);
        }

        if (oldVersion <= 10 && newVersion > 10) {
            String sql = "ALTER TABLE chatRequest ADD COLUMN transfer_from_name TEXT";
            db.execSQL(sql);

            sql = "ALTER TABLE chatRequest ADD COLUMN transfer_from_avatar TEXT";
            db.execSQL(sql);
        }

        if (oldVersion <= 11 && newVersion > 11) {
            String sql = "DROP TABLE chatRequest";
            db.execSQL(sql);
        }

        if (oldVersion <= 12 && newVersion > 12) {
            String sql = "ALTER TABLE conversations ADD COLUMN oa_id INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE conversations ADD COLUMN custom_data INTEGER";
            db.execSQL(sql);
        }

        // Adds the sender name and avatar columns that insertConversation, updateConversation and
        // insertMessage write. The readers fetch them at positions 27, 28, 31 and 32.
        if (oldVersion <= 13 && newVersion > 13) {
            String sql = "ALTER TABLE conversations ADD COLUMN last_sender_name TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE conversations ADD COLUMN last_sender_avatar TEXT";
            db.execSQL(sql);

            sql = "ALTER TABLE messages ADD COLUMN author_name TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE messages ADD COLUMN author_avatar TEXT";
            db.execSQL(sql);
        }

    }

    /**
     * Writes every conversation column except id, which SQLite assigns as the row id, and
     * last_time_new_message. Returns the new row id. It returns -1 when the insert fails, for
     * example when the same conversation_id and user_id pair is already stored.
     */
    public long insertConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("local_id", conversation.getLocalId());
        values.put("conversation_id", conversation.getId());
        values.put("name", conversation.getName());
        // Booleans are stored as 1 or 0, and getConversation turns them back by comparing with 1.
        if (conversation.isGroup()) {
            values.put("is_group", 1);
        } else {
            values.put("is_group", 0);
        }
        if (conversation.isDistinct()) {
            values.put("is_distinct", 1);
        } else {
            values.put("is_distinct", 0);
        }
        values.put("user_id", conversation.getClientId());
        values.put("last_update_time", conversation.getUpdateAt());
        values.put("last_message_text", conversation.getText());

        values.put("last_sender_id", conversation.getLastMsgSender());
        values.put("last_sender_name", conversation.getLastMsgSenderName());
        values.put("last_sender_avatar", conversation.getLastMsgSenderAvatar());

        // Enum fields are stored through getValue, so each of these getters must return non-null,
        // or the call throws NullPointerException.
        values.put("last_message_type", conversation.getLastMsgType().getValue());
        values.put("last_message_state", conversation.getLastMsgState().getValue());
        values.put("total_unread", conversation.getTotalUnread());
        values.put("creator", conversation.getCreator());
        values.put("type", conversation.getType().getValue());
        values.put("state", conversation.getState().getValue());
        // seqFloor is read straight from the field and lands in last_sequence. getConversation
        // reads it back into the same field from position 17.
        values.put("last_sequence", conversation.seqFloor);
        values.put("last_message_id", conversation.getLastMsgId());
        values.put("created_at", conversation.getCreateAt());
        values.put("last_message", conversation.getLastMsg());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("pinned_msg_id", conversation.getPinnedMsgId());
        values.put("channel_type", conversation.getChannelType().getValue());
        // ended is always written as 1 or 0 here, so a row created through this method never holds
        // NULL in that column.
        if (conversation.isEnded()) {
            values.put("ended", 1);
        } else {
            values.put("ended", 0);
        }
        values.put("oa_id", conversation.getOaId());
        values.put("custom_data", conversation.getCustomData());
        return writeDb.insert("conversations", null, values);
    }

    /**
     * Matches the row by its SQLite id, taken from conversation.version. getConversation fills
     * version from column 0, so a Conversation not loaded that way must carry the row id in
     * version for anything to change. Returns the number of rows changed, so 0 means no match.
     */
    public long updateConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        String localId = conversation.getLocalId();
        // local_id and creator are written only when non-empty, so null or empty leaves the stored
        // values as they are. Every other field listed here is always overwritten.
        if (localId != null && localId.length() > 0) {
            values.put("local_id", conversation.getLocalId());
        }
        values.put("conversation_id", conversation.getId());
        values.put("name", conversation.getName());
        if (conversation.isGroup()) {
            values.put("is_group", 1);
        } else {
            values.put("is_group", 0);
        }
        if (conversation.isDistinct()) {
            values.put("is_distinct", 1);
        } else {
            values.put("is_distinct", 0);
        }
        values.put("user_id", conversation.getClientId());
        values.put("last_update_time", conversation.getUpdateAt());
        values.put("last_message_text", conversation.getText());
        values.put("last_sender_id", conversation.getLastMsgSender());
        values.put("last_sender_name", conversation.getLastMsgSenderName());
        values.put("last_sender_avatar", conversation.getLastMsgSenderAvatar());

        values.put("last_message_type", conversation.getLastMsgType().getValue());
        values.put("last_message_state", conversation.getLastMsgState().getValue());
        values.put("total_unread", conversation.getTotalUnread());
        String createBy = conversation.getCreator();
        if (createBy != null && createBy.length() > 0) {
            values.put("creator", createBy);
        }
        // Unlike insertConversation, this writes last_time_new_message and leaves created_at and
        // channel_type as they are stored.
        values.put("last_time_new_message", conversation.getLastTimeNewMsg());
        values.put("state", conversation.getState().getValue());
        values.put("type", conversation.getType().getValue());
        values.put("last_sequence", conversation.seqFloor);
        values.put("last_message_id", conversation.getLastMsgId());
        values.put("last_message", conversation.getLastMsg());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("pinned_msg_id", conversation.getPinnedMsgId());
        if (conversation.isEnded()) {
            values.put("ended", 1);
        } else {
            values.put("ended", 0);
        }
        values.put("oa_id", conversation.getOaId());
        values.put("custom_data", conversation.getCustomData());
        return writeDb.update("conversations", values, "id = ? ",
                new String[]{String.valueOf(conversation.version)});
    }

    public Conversation getConversation(String conversationId, String clientId) {
        Conversation conversation = null;
        // The LEFT JOIN yields one row per participant, each repeating the conversation columns.
        // When the conversation has no participants it yields a single row with NULL member
        // columns. Sorting by members.user_id puts the participants in ascending id order.
        String query = "SELECT conversations.*, members.* FROM conversations LEFT JOIN (" +
                "SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants " +
                "LEFT JOIN users ON participants.user_id = users.user_id) AS members " +
                "ON conversations.conversation_id = members.conversation_id " +
                "WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC";
        String[] selectionArgs = new String[]{conversationId, clientId};
        Cursor cursor = readDb.rawQuery(query, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                conversation = new Conversation();
                // Conversation fields come only from the first row, read in the column order of
                // CREATE_CONVERSATION_TABLE. version gets the SQLite row id, which
                // updateConversation later matches on.
                conversation.version = cursor.getInt(0);
                conversation.localId = cursor.getString(1);
                conversation.conversationId = cursor.getString(2);
                conversation.setName(cursor.getString(3));
                // is_group and is_distinct count as true only when the stored value is exactly 1.
                conversation.group = cursor.getInt(4) == 1;
                conversation.distinct = cursor.getInt(5) == 1;
                conversation.clientId = cursor.getString(6);
                conversation.updateAt = cursor.getLong(7);
                conversation.text = cursor.getString(8);

                conversation.lastMsgSender = cursor.getString(9);
                conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));

                conversation.totalUnread = cursor.getInt(11);
                conversation.creator = cursor.getString(12);
                conversation.lastTimeNewMsg = cursor.getLong(13);
                conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                conversation.type = Conversation.Type.getType(cursor.getInt(15));
                conversation.state = Conversation.State.getState(cursor.getInt(16));
                conversation.seqFloor = cursor.getInt(17);
                conversation.lastMsgId = cursor.getString(18);
                conversation.createAt = cursor.getLong(19);
                conversation.lastMsg = cursor.getString(20);
                conversation.lastMsgSeqReceived = cursor.getLong(21);
                conversation.pinnedMsgId = cursor.getString(22);
                conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                conversation.ended = cursor.getInt(24) == 1;
                conversation.oaId = cursor.getString(25);
                conversation.customData = cursor.getString(26);
                conversation.lastMsgSenderName = cursor.getString(27);
                conversation.lastMsgSenderAvatar = cursor.getString(28);

                // Member columns follow the 29 conversation columns: user id at 30, role at 31, name and avatar at 34 and 35
                ArrayList<User> users = new ArrayList<>();
                String userId = cursor.getString(30);
                // A NULL user id means the join found no participant, and participants is then not
                // assigned.
                if (userId != null) {
                    User user = new User(userId);
                    user.setRole(User.Role.getRole(cursor.getString(31)));
                    user.setName(cursor.getString(34));
                    user.setAvatarUrl(cursor.getString(35));
                    users.add(user);
                    conversation.participants = users;
                }
                // Each remaining row adds one member through addParticipant. Its repeated
                // conversation columns are ignored.
                while (cursor.moveToNext()) {
                    userId = cursor.getString(30);
                    if (userId != null) {
                        User user = new User(userId);
                        user.setRole(User.Role.getRole(cursor.getString(31)));
                        user.setName(cursor.getString(34));
                        user.setAvatarUrl(cursor.getString(35));
                        conversation.addParticipant(user);
                    }
                }
            }
            // The cursor is closed once all rows are read.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Null when no conversation row matches both the conversation id and the client id.
        return conversation;
    }

    /**
     * Removes only the conversation row. Messages and participants of that conversation stay in
     * their tables.
     */
    public void deleteConversation(String conversationId, String clientId) {
        String sql = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        writeDb.execSQL(sql, new String[]{conversationId, clientId});
    }

    /**
     * Returns the new row id. It returns -1 on failure, such as a message_id already stored for
     * the same user_id. A NULL message_id never collides.
     */
    public long insertMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        values.put("local_id", message.getLocalId());
        values.put("conv_local_id", message.getConversationLocalId());
        values.put("conversation_id", message.getConversationId());
        values.put("author", message.getSenderId());
        values.put("author_name", message.getSenderName());
        values.put("author_avatar", message.getSenderAvatar());
        // create_at takes the createAt field directly, while server_created_at takes getCreatedAt,
        // so the two timestamps come from separate members of the Message.
        values.put("create_at", message.createAt);
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        values.put("state", message.getState().getValue());
        values.put("type", message.getType().getValue());
        values.put("thumbnail", message.getThumbnail());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("address", message.getAddress());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());
        values.put("message_type", message.getMsgType().getValue());
        values.put("file_path", message.getFilePath());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("ratio", message.getImageRatio());
        values.put("contact", message.getContact());
        values.put("file_path", message.getFilePath());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("user_id", message.getClientId());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());
        // custom_data holds the JSON text from toString and stays NULL when there is none. The
        // message readers parse it back into a JSONObject.
        if (message.getCustomData() != null) {
            values.put("custom_data", message.getCustomData().toString());
        }
        if (message.isDeleted()) {
            values.put("deleted", 1);
        } else {
            values.put("deleted", 0);
        }
        return writeDb.insert("messages", null, values);
    }

    /**
     * Finds rows by local_id alone, with no user or conversation filter, and writes message_id,
     * the key that updateMessageByMessageId and getMessage later match on. Every row that shares
     * the local id is changed.
     */
    public void updateMessageByLocalId(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        values.put("state", message.getState().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());

        values.put("author_name", message.getSenderName());
        values.put("author_avatar", message.getSenderAvatar());

        if (message.isDeleted()) {
            values.put("deleted", 1);
        } else {
            values.put("deleted", 0);
        }

        String where = "local_id = ?";
        String localId = message.getLocalId();
        writeDb.update("messages", values, where, new String[]{localId});
    }

    /**
     * Finds rows by message_id and user_id, the pair the messages table keeps unique, so at most
     * one non-NULL match changes. message_id itself is not rewritten.
     */
    public void updateMessageByMessageId(Message message) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        values.put("state", message.getState().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());

        values.put("author_name", message.getSenderName());
        values.put("author_avatar", message.getSenderAvatar());

        if (message.isDeleted()) {
            values.put("deleted", 1);
        } else {
            values.put("deleted", 0);
        }

        String where = "message_id = ? AND user_id = ?";
        writeDb.update("messages", values, where, new String[]{message.getId(), message.getClientId()});
    }

    /**
     * Moves every message from the old conversation local id to the new one, whatever its user_id.
     */
    public void updateConvLocalId(String convLocalId, String newConvLocalId) {
        String sql = "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ";
        writeDb.execSQL(sql, new String[]{newConvLocalId, convLocalId});
    }

    /**
     * messageId is bound to local_id when local is true and to message_id otherwise, so the caller
     * chooses which key it passed. Returns the first matching row as a Message, or null.
     */
    public Message getMessage(String convId, String messageId, String clientId, boolean local) {
        Message message = null;
        String query = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ?";
        if (local) {
            query += " AND local_id = ?";
        } else {
            query += " AND message_id = ?";
        }
        Cursor cursor = readDb.rawQuery(query, new String[]{convId, clientId, messageId});
        if (cursor != null && cursor.moveToFirst()) {
            message = new Message();
            // Column 0 holds the row id and is read without being kept. Positions 1 to 32 follow
            // CREATE_MESSAGE_TABLE.
            cursor.getInt(0);
            message.id = cursor.getString(1);
            message.localId = cursor.getString(2);
            message.conversationLocalId = cursor.getString(3);
            message.conversationId = cursor.getString(4);
            message.senderId = cursor.getString(5);
            message.createAt = cursor.getLong(6);
            message.setCreatedAt(cursor.getLong(7));
            message.updateAt = cursor.getLong(8);
            message.setState(Message.State.getState(cursor.getInt(9)));
            message.type = Message.Type.getType(cursor.getInt(10));
            message.setFilePath(cursor.getString(11));
            message.thumbnail = cursor.getString(12);
            message.setLatitude(cursor.getDouble(13));
            message.setLongitude(cursor.getDouble(14));
            message.setAddress(cursor.getString(15));
            message.sequence = cursor.getLong(16);
            message.msgType = Message.MsgType.getType(cursor.getInt(17));
            message.text = cursor.getString(18);
            message.setFileUrl(cursor.getString(19));
            message.setThumbnailUrl(cursor.getString(20));
            message.setDuration(cursor.getInt(21));
            message.setImageRatio(cursor.getFloat(22));
            message.setContact(cursor.getString(23));
            message.setFileName(cursor.getString(24));
            message.setFileLength(cursor.getLong(25));
            message.clientId = cursor.getString(26);
            message.setStickerCategory(cursor.getString(27));
            message.setStickerName(cursor.getString(28));
            // Malformed JSON is logged and leaves the custom data unset, while the rest of the
            // message is still returned.
            String customData = cursor.getString(29);
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            message.deleted = cursor.getInt(30) == 1;

            message.senderName = cursor.getString(31);
            message.senderAvatar = cursor.getString(32);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * stateInt 1 maps to DELIVERED and 2 to READ; any other value leaves state at 0. The update
     * then touches every message of msgType in this conversation and client whose sequence is
     * non-zero and at most seq. It raises state only where the stored value is lower, so a state
     * never moves backward. For example, seq 10 with stateInt 2 sets READ on sequences up to 10
     * and leaves rows already at READ or higher alone.
     */
    public void updateMessageState(int stateInt, long seq, String convId, String clientId, int msgType) {
        short state = 0;
        if (stateInt == 1) {
            state = Message.State.DELIVERED.getValue();
        } else if (stateInt == 2) {
            state = Message.State.READ.getValue();
        }
        String sql = "UPDATE messages SET state = ? " +
                " WHERE message_type = ? " +
                " AND conversation_id = ? " +
                " AND user_id = ? " +
                " AND sequence <= ? " +
                " AND state < ? " +
                " AND sequence  <> 0";
        writeDb.execSQL(sql, new String[]{String.valueOf(state), String.valueOf(msgType), convId, clientId, String.valueOf(seq),
                String.valueOf(state)});
    }

    /**
     * sequence has no unique constraint, so when several rows share it the first row SQLite
     * returns is used. Returns null when none match.
     */
    public Message getMessageBySequence(String convId, String clientId, long messageSequence) {
        Message message = null;
        String query = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ";
        Cursor cursor = readDb.rawQuery(query, new String[]{convId, clientId, String.valueOf(messageSequence)});
        if (cursor != null && cursor.moveToFirst()) {
            message = new Message();
            cursor.getInt(0);
            message.id = cursor.getString(1);
            message.localId = cursor.getString(2);
            message.conversationLocalId = cursor.getString(3);
            message.conversationId = cursor.getString(4);
            message.senderId = cursor.getString(5);
            message.createAt = cursor.getLong(6);
            message.setCreatedAt(cursor.getLong(7));
            message.updateAt = cursor.getLong(8);
            message.setState(Message.State.getState(cursor.getInt(9)));
            message.type = Message.Type.getType(cursor.getInt(10));
            message.setFilePath(cursor.getString(11));
            message.thumbnail = cursor.getString(12);
            message.setLatitude(cursor.getDouble(13));
            message.setLongitude(cursor.getDouble(14));
            message.setAddress(cursor.getString(15));
            message.sequence = cursor.getLong(16);
            message.msgType = Message.MsgType.getType(cursor.getInt(17));
            message.text = cursor.getString(18);
            message.setFileUrl(cursor.getString(19));
            message.setThumbnailUrl(cursor.getString(20));
            message.setDuration(cursor.getInt(21));
            message.setImageRatio(cursor.getFloat(22));
            message.setContact(cursor.getString(23));
            message.setFileName(cursor.getString(24));
            message.setFileLength(cursor.getLong(25));
            message.clientId = cursor.getString(26);
            message.setStickerCategory(cursor.getString(27));
            message.setStickerName(cursor.getString(28));
            String customData = cursor.getString(29);
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            message.deleted = cursor.getInt(30) == 1;

            message.senderName = cursor.getString(31);
            message.senderAvatar = cursor.getString(32);
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    public Message getLatestMessage(String convId, String clientId) {
        Message message = null;
        // Descending server_created_at puts the message with the largest server time first. SQLite
        // sorts NULL lowest, so rows without a server time come last here.
        String query = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";
        Cursor cursor = readDb.rawQuery(query, new String[]{convId, clientId});
        if (cursor != null && cursor.moveToFirst()) {
            message = new Message();
            cursor.getInt(0);
            message.id = cursor.getString(1);
            message.localId = cursor.getString(2);
            message.conversationLocalId = cursor.getString(3);
            message.conversationId = cursor.getString(4);
            message.senderId = cursor.getString(5);
            message.createAt = cursor.getLong(6);
            message.setCreatedAt(cursor.getLong(7));
            message.updateAt = cursor.getLong(8);
            message.setState(Message.State.getState(cursor.getInt(9)));
            message.type = Message.Type.getType(cursor.getInt(10));
            message.setFilePath(cursor.getString(11));
            message.thumbnail = cursor.getString(12);
            message.setLatitude(cursor.getDouble(13));
            message.setLongitude(cursor.getDouble(14));
            message.setAddress(cursor.getString(15));
            message.sequence = cursor.getLong(16);
            message.msgType = Message.MsgType.getType(cursor.getInt(17));
            message.text = cursor.getString(18);
            message.setFileUrl(cursor.getString(19));
            message.setThumbnailUrl(cursor.getString(20));
            message.setDuration(cursor.getInt(21));
            message.setImageRatio(cursor.getFloat(22));
            message.setContact(cursor.getString(23));
            message.setFileName(cursor.getString(24));
            message.setFileLength(cursor.getLong(25));
            message.clientId = cursor.getString(26);
            message.setStickerCategory(cursor.getString(27));
            message.setStickerName(cursor.getString(28));
            String customData = cursor.getString(29);
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            message.deleted = cursor.getInt(30) == 1;

            message.senderName = cursor.getString(31);
            message.senderAvatar = cursor.getString(32);
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * Adds one placeholder per id; three ids give IN(?,?,?) once the trailing comma is cut. The
     * values are bound as convId, clientId, then the ids in order. Returns the latest
     * server_created_at among the matching messages, or 0 when none match. ids must hold at least
     * one value, because the cut removes the last character, which is a comma only when a
     * placeholder was added.
     */
    public long getMessageCreatedAt(String convId, String clientId, String[] ids) {
        String query = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(";
        for (String s : ids) {
            query = query + "?,";
        }
        query = query.substring(0, query.length() - 1) + ") ORDER BY server_created_at DESC";

        List<String> args = new ArrayList<>();
        args.add(convId);
        args.add(clientId);
        Collections.addAll(args, ids);
        String[] selectionArgs = args.toArray(new String[args.size()]);
        Cursor cursor = readDb.rawQuery(query, selectionArgs);
        long createdAt = 0;
        if (cursor != null && cursor.moveToFirst()) {
            createdAt = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return createdAt;
    }

    /**
     * True when at least one participant row exists for this conversation and user.
     */
    public boolean isParticipant(String conversationId, String userId) {
        String sql = "SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ";
        Cursor cursor = readDb.rawQuery(sql, new String[]{conversationId, userId});
        boolean found = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

    /**
     * role must be non-null because its getValue is stored. Returns the new row id, or -1 on
     * failure.
     */
    public long insertParticipant(String conversationId, String userId, long lastMsgReceivedSeq, long lastMsgSeen, User.Role role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", lastMsgReceivedSeq);
        values.put("last_msg_seen_seq", lastMsgSeen);
        values.put("role", role.getValue());
        return writeDb.insert("participants", null, values);
    }

    /**
     * Runs one INSERT of five bound values per element, all in one transaction. An
     * element missing "user" or "role" is logged, and some or all of its slots stay null. Both
     * seqs always start at 0.
     */
    public void insertParticipants(String conversationId, JSONArray paticipants) {
        int length = paticipants.length();
        String insertSql = "INSERT INTO participants(conversation_id,user_id,last_msg_received_seq,last_msg_seen_seq,role) VALUES(?,?,?,?,?);";
        writeDb.beginTransaction();
        try {
            for (int i = 0; i < length; i++) {
                String[] params = new String[5];
                try {
                    JSONObject user = paticipants.getJSONObject(i);
                    params[0] = conversationId;
                    params[1] = user.getString("user");
                    params[2] = "0";
                    params[3] = "0";
                    params[4] = user.getString("role");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                writeDb.execSQL(insertSql, params);
            }
            // endTransaction commits only after this call. An SQL exception on any element skips
            // it, and endTransaction then rolls back every insert made in this call.
            writeDb.setTransactionSuccessful();
        } finally {
            writeDb.endTransaction();
        }
    }

    /**
     * Overwrites both seqs on every row of the pair with the given values, without comparing them
     * to what is stored, so a smaller value can replace a larger one.
     */
    public void updateParticipantSeqs(String conversationId, String userId, long lastMsgReceivedSeq, long lastMsgSeen) {
        String sql = "UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id =? ";
        writeDb.execSQL(sql, new String[]{String.valueOf(lastMsgReceivedSeq), String.valueOf(lastMsgSeen), conversationId, userId});
    }

    /**
     * Writes only last_msg_received_seq and, like updateParticipantSeqs, does not compare with the
     * stored value.
     */
    public void updateLastReceivedSeq(String conversationId, String userId, long lastMsgReceivedSeq) {
        String sql = "UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ";
        writeDb.execSQL(sql, new String[]{String.valueOf(lastMsgReceivedSeq), conversationId, userId});
    }

    /**
     * Builds the IN list the same way as getMessageCreatedAt; two user ids give IN (?,?). userIds
     * must be non-empty.
     */
    public void deleteParticipants(String conversationId, String[] userIds) {
        String sql = "DELETE FROM participants WHERE conversation_id = ? AND user_id IN (";
        for (String userId : userIds) {
            sql += "?,";
        }
        sql = sql.substring(0, sql.length() - 1) + ")";
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        Collections.addAll(args, userIds);
        String[] selectionArgs = args.toArray(new String[args.size()]);
        writeDb.execSQL(sql, selectionArgs);
    }

    /**
     * Returns the highest last_msg_received_seq among participants other than clientId, or 0 when
     * no other participant is stored.
     */
    public long getOtherLastReceivedSeq(String conversationId, String clientId) {
        String sql = "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? " +
                "ORDER BY last_msg_received_seq DESC";
        Cursor cursor = readDb.rawQuery(sql, new String[]{conversationId, clientId});
        long lastSeenSeq = 0;
        if (cursor != null && cursor.moveToFirst()) {
            lastSeenSeq = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return lastSeenSeq;
    }

    /**
     * Same as getOtherLastReceivedSeq, but returns the highest last_msg_seen_seq among the other
     * participants.
     */
    public long getOtherLastSeenSeq(String conversationId, String clientId) {
        String sql = "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC";
        Cursor cursor = readDb.rawQuery(sql, new String[]{conversationId, clientId});
        long lastSeenSeq = 0;
        if (cursor != null && cursor.moveToFirst()) {
            lastSeenSeq = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return lastSeenSeq;
    }

    /**
     * Reads the seen seq of clientId itself. If duplicate rows exist it takes the largest, and it
     * returns 0 when clientId has no row.
     */
    public long getLastSeenSeq(String conversationId, String clientId) {
        String sql = "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC";
        Cursor cursor = readDb.rawQuery(sql, new String[]{conversationId, clientId});
        long lastSeenSeq = 0;
        if (cursor != null && cursor.moveToFirst()) {
            lastSeenSeq = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return lastSeenSeq;
    }

    /**
     * Deletes by server message_id within one conversation and client, so rows whose message_id is
     * still NULL are never matched. messageIds must be non-empty for the IN list to be built.
     */
    public void deleteMessages(String conversationId, String clientId, String[] messageIds) {
        String sql = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (";
        for (String s : messageIds) {
            sql += "?,";
        }
        sql = sql.substring(0, sql.length() - 1) + ")";
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        args.add(clientId);
        Collections.addAll(args, messageIds);
        String[] selectionArgs = args.toArray(new String[args.size()]);
        writeDb.execSQL(sql, selectionArgs);
    }

    /**
     * Returns -1 when user_id is already stored, since that column is UNIQUE.
     */
    public long insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());
        return writeDb.insert("users", null, values);
    }

    /**
     * Changes nothing when no row holds this user_id; the user is not inserted.
     */
    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());
        String where = "user_id = ?";
        writeDb.update("users", values, where, new String[]{user.getUserId()});
    }

    /**
     * Builds the User from the userId argument and reads full_name and avatar at positions 2 and
     * 3. Returns null when the user is not stored.
     */
    public User getUser(String userId) {
        User user = null;
        String sql = "SELECT * FROM users WHERE user_id = ? ";
        Cursor cursor = readDb.rawQuery(sql, new String[]{userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User(userId);
                user.setName(cursor.getString(2));
                user.setAvatarUrl(cursor.getString(3));
            }
            cursor.close();
        }
        return user;
    }
}
