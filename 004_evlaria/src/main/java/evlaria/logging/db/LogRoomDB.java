/*
 * Stores log lines in an SQLCipher table opened with the given passphrase, behind LogStorage.
 * Reads, writes and trimming are synchronized on the instance, so callers on different threads
 * don't interleave. Trimming drops lines by age, then the oldest lines by total text length. A log
 * file is built from a full snapshot of the rows.
 */
package evlaria.logging.db;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The persistent log storage: an encrypted database keyed like the user's main database.
 */
public class LogRoomDB implements LogStorage {
    private static final String TAG = "LogRoomDB";
    static final String DB_NAME = "logs_db.db";
    private static final String TABLE = "logs";

    private final Helper helper;
    private final SQLiteDatabase db;

    public LogRoomDB(@NonNull Context context, @NonNull byte[] passphrase) {
        helper = new Helper(context);
        // The database is opened, and created on first use, here in the constructor, so any
        // failure to open or decrypt it comes out of the constructor.
        db = helper.getWritableDatabase(passphrase);
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1. Raising this number runs onUpgrade, which drops every stored line.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "time_created INTEGER NOT NULL, log TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    @NonNull
    @Override
    public synchronized List<LogBringg> getAllLog() {
        List<LogBringg> logs = new ArrayList<>();
        // Ordering by the AUTOINCREMENT id gives insert order, oldest first. Columns are read by
        // their position in the projection.
        try (Cursor c = db.query(TABLE, new String[]{"id", "time_created", "log"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                LogBringg log = new LogBringg(c.getLong(1), c.getString(2));
                log.setId(c.getLong(0));
                logs.add(log);
            }
        }
        return logs;
    }

    @Override
    public synchronized void deleteByTimeMsAndSize(long timeCreated, long maxLogSizeInBytes) {
        // The age cut runs first, so the size budget counts only lines young enough to keep.
        db.delete(TABLE, "time_created < ?", new String[]{String.valueOf(timeCreated)});
        long size = 0;
        long firstKeptId = -1;
        // Walks from newest to oldest, adding up length(log). Example with a limit of 100 and
        // newest lengths 40, 50, 30: the sums are 40 (kept), 90 (kept), then 120, which stops the
        // walk. firstKeptId is the second-newest line, and everything older is deleted, leaving
        // 90.
        try (Cursor c = db.query(TABLE, new String[]{"id", "length(log)"}, null, null, null, null, "id DESC")) {
            while (c.moveToNext()) {
                size += c.getLong(1);
                if (size > maxLogSizeInBytes) break;
                firstKeptId = c.getLong(0);
            }
        }
        // This is true only when the walk stopped early. If every line fit, nothing more is
        // deleted.
        if (size > maxLogSizeInBytes) {
            // -1 means even the newest line alone exceeds the limit, so no line is kept.
            if (firstKeptId == -1) db.delete(TABLE, null, null);
            else db.delete(TABLE, "id < ?", new String[]{String.valueOf(firstKeptId)});
        }
    }

    @Override
    public synchronized void delete(@NonNull Context context) {
        // Closing the helper first releases the open file before deleteDatabase removes it and its
        // journal files. db stays closed afterwards, so add then returns without writing.
        helper.close();
        if (!context.deleteDatabase(DB_NAME)) BringgLog.error(TAG, "log database was not deleted");
        // Also removes a sibling file named after the database path with a -key suffix. Whether
        // that delete succeeds is not checked.
        new java.io.File(context.getDatabasePath(DB_NAME).getPath() + "-key").delete();
    }

    @Override
    public void createLogFile(@NonNull Context context, @NonNull String statusString, @NonNull LogFileCallback callback) {
        // getAllLog is synchronized, so the file is built from one snapshot of the rows. The
        // callback runs on the calling thread and gets whatever the generator returns, which may
        // be null.
        callback.onResult(new LogFileGenerator().generateLogFile(context, getAllLog(), statusString));
    }

    @Override
    public synchronized void clear() {
        db.delete(TABLE, null, null);
    }

    @Override
    public synchronized void add(@NonNull LogBringg logBringg) {
        // Lines logged after delete closed the database are dropped.
        if (!db.isOpen()) return;
        ContentValues values = new ContentValues();
        values.put("time_created", logBringg.getTimeCreated());
        values.put("log", logBringg.getLog());
        // insert returns the new row id, or -1 if the insert failed, and that value is stored on
        // the entry.
        logBringg.setId(db.insert(TABLE, null, values));
    }
}
