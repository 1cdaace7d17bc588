/*
 * Wraps a SQLCipher database, opened with a password through an SQLiteOpenHelper, and exposes
 * query, insert, update and delete helpers. init must run before any helper; before that and after
 * close the database field is null, so each helper logs an error and returns null or -1. Every
 * write runs in its own transaction, and any Throwable is caught and logged with the table,
 * selection and arguments. Helpers convert between collections and JSON array strings for storing
 * lists in one column.
 */
package evlaria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class SecureDatabase {
    @NonNull
    public final String dbFileName;
    @NonNull
    public final SQLiteOpenHelper dbHelper;

    /**
     * Set by init and cleared by close; helpers read it through getWritableDB.
     */
    public SQLiteDatabase database;

    public SecureDatabase(@NonNull SQLiteOpenHelper dbHelper, @NonNull String dbFileName) {
        this.dbHelper = dbHelper;
        this.dbFileName = dbFileName;
    }

    /**
     * Opens or creates the encrypted database with the password; every query and write depends on
     * this having run.
     */
    public void init(@NonNull String db_password) {
        database = dbHelper.getWritableDatabase(db_password);
    }

    @Nullable
    public Cursor rawQuery(@NonNull String query) {
        try {
            SQLiteDatabase db = getReadableDB();
            if (db != null) {
                return db.rawQuery(query, null);
            }
            BringgLog.error("SecureDatabase", "db raw query error, db is not available");
        } catch (Throwable t) {
            BringgLog.error("SecureDatabase", "db raw query error, query=" + query + ", error=" + Utils.stackTraceToString(t));
        }
        return null;
    }

    @Nullable
    public Cursor query(@NonNull String tableName, @Nullable String[] columns, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String orderBy) {
        try {
            SQLiteDatabase db = getReadableDB();
            if (db != null) {
                return db.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
            }
            BringgLog.error("SecureDatabase", "db query error, db is not available");
        } catch (Throwable t) {
            BringgLog.error("SecureDatabase", "db query error, tableName=" + tableName + ", selection=" + selection + ", args=" + Arrays.toString(selectionArgs) + ", error=" + Utils.stackTraceToString(t));
        }
        return null;
    }

    public long insert(@NonNull String tableName, @NonNull ContentValues values) {
        try {
            SQLiteDatabase db = getWritableDB();
            if (db != null) {
                db.beginTransaction();
                try {
                    // CONFLICT_REPLACE replaces a row that clashes on a unique or primary key
                    // instead of failing, and the new row id is returned.
                    long rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    // Without this mark before endTransaction in the finally block, the insert
                    // would be rolled back.
                    db.setTransactionSuccessful();
                    return rowId;
                } finally {
                    // The transaction is ended even if the insert throws.
                    db.endTransaction();
                }
            }
            BringgLog.error("SecureDatabase", "db insert error, db is not available");
        } catch (Throwable t) {
            BringgLog.error("SecureDatabase", "db query error, tableName=" + tableName + ", error=" + Utils.stackTraceToString(t));
        }
        return -1;
    }

    public long update(@NonNull String tableName, @NonNull ContentValues values, @NonNull String selection, @NonNull String[] selectionArgs) {
        try {
            SQLiteDatabase db = getWritableDB();
            if (db != null) {
                db.beginTransaction();
                try {
                    // Returns the number of rows changed; -1 means the database was unavailable or
                    // the call threw, which differs from 0 matching rows.
                    long updatedRows = db.update(tableName, values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    return updatedRows;
                } finally {
                    db.endTransaction();
                }
            }
            BringgLog.error("SecureDatabase", "db update error, db is not available");
        } catch (Throwable t) {
            BringgLog.error("SecureDatabase", "db update error, tableName=" + tableName + ", selection=" + selection + ", args=" + Arrays.toString(selectionArgs) + ", error=" + Utils.stackTraceToString(t));
        }
        return -1;
    }

    public long delete(@NonNull String tableName, @Nullable String selection, @Nullable String[] selectionArgs) {
        try {
            SQLiteDatabase db = getWritableDB();
            if (db != null) {
                db.beginTransaction();
                try {
                    // Under SQLite's rules, a null selection deletes every row in the table.
                    long deletedRows = db.delete(tableName, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    return deletedRows;
                } finally {
                    db.endTransaction();
                }
            }
            BringgLog.error("SecureDatabase", "db delete error, db is not available");
        } catch (Throwable t) {
            BringgLog.error("SecureDatabase", "db delete error, tableName=" + tableName + ", selection=" + selection + ", args=" + Arrays.toString(selectionArgs) + ", error=" + Utils.stackTraceToString(t));
        }
        return -1;
    }

    // reads go through the same writable connection
    @Nullable
    public SQLiteDatabase getReadableDB() {
        return getWritableDB();
    }

    @Nullable
    public synchronized SQLiteDatabase getWritableDB() {
        // Returns null before init and after close.
        return database;
    }

    public synchronized void close() {
        SQLiteDatabase db = database;
        // Cleared before closing, so later helper calls find null and return their failure value
        // instead of using a closed database.
        database = null;
        if (db != null) {
            dbHelper.close();
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Closes first so the file is no longer held open, then removes the file named at construction
     * through Context.deleteDatabase.
     */
    public synchronized void delete(@NonNull Context context) {
        close();
        String fileName = dbFileName;
        synchronized (this) {
            context.deleteDatabase(fileName);
        }
    }

    public synchronized boolean isDbExist(@NonNull Context context) {
        // Checks a fixed database name in the app's database directory through getDatabasePath.
        File f = context.getDatabasePath("bringg_db");
        return f.exists();
    }

    @NonNull
    public static String arrayToString(@NonNull Collection<?> data) {
        JSONArray array = new JSONArray();
        for (Object item : data) {
            array.put(item);
        }
        return array.toString();
    }

    /**
     * Parses a JSON array of numbers in order. If the text is not an array or an element cannot be
     * read as a long, the exception is printed and the values parsed so far are returned; for
     * example, "[4,x]" yields [4].
     */
    public Collection<Long> stringToLongList(@NonNull String json) {
        LinkedList<Long> values = new LinkedList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                long val = array.getLong(index);
                values.add(val);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }
}
