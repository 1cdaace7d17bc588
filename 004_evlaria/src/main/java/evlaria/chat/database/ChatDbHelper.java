/*
 * Creates and opens the on-device chat database through SQLCipher's open helper, with one table
 * each for conversations, messages and users. Each nested Projections array names the columns of
 * one table in the order its CREATE TABLE gives them, for queries that read whole rows.
 */
package evlaria.chat.database;

import android.content.Context;
import android.provider.BaseColumns;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The chat database's tables: conversations, messages (with their payload) and users.
 */
public class ChatDbHelper extends SQLiteOpenHelper {
    /**
     * Passed to the helper as the schema version; raising it makes the helper call onUpgrade on
     * databases created at a lower version.
     */
    private static final int VERSION = 1;

    public static final class Conversation {
        public static final class Projections {
            public static final String[] ALL_COLUMNS = {BaseColumns._ID, "title", "image_url", "user_ids", "type_name",
                    "unread_count", "created_at_ts", "task_id", "last_message_id", "first_message_ts",
                    "last_message_read_ts"};
        }
    }

    public static final class Message {
        public static final class Projections {
            public static final String[] ALL_COLUMNS = {BaseColumns._ID, "payload_type", "conversation_id", "author_id",
                    "client_ts", "state_id", "server_ts", "text", "image_url", "thumbnail_url", "image_uri"};
        }
    }

    public static final class User {
        public static final class Projections {
            public static final String[] ALL_COLUMNS = {BaseColumns._ID, "name", "image_url", "last_updated_ts"};
        }
    }

    public ChatDbHelper(Context context) {
        super(context, "chat_db.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; a conversation's user_ids are held
        // as one text value rather than in a table of their own.
        db.execSQL("CREATE TABLE Conversations (_id INTEGER PRIMARY KEY, title TEXT, image_url TEXT, user_ids TEXT, "
                + "type_name TEXT, unread_count INTEGER, created_at_ts INTEGER, task_id INTEGER, last_message_id TEXT, "
                + "first_message_ts INTEGER, last_message_read_ts INTEGER)");
        // Message rows are keyed by a text _id, matching the text last_message_id of
        // Conversations, while conversations and users use integer keys.
        db.execSQL("CREATE TABLE Messages (_id TEXT PRIMARY KEY, payload_type INTEGER, conversation_id INTEGER, "
                + "author_id INTEGER, client_ts INTEGER, state_id INTEGER, server_ts INTEGER, text TEXT, image_url TEXT, "
                + "thumbnail_url TEXT, image_uri TEXT)");
        db.execSQL("CREATE TABLE Users (_id INTEGER PRIMARY KEY, name TEXT, image_url TEXT, last_updated_ts INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }
}
