// Stand-in for SQLCipher for Android: opens the database on the host SQLite. The key given first is
// kept beside the file (as a hash) and a later open with another key fails as SQLCipher's would.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    /**
     * The version is not checked here and the cursor factory is ignored, whereas SQLCipher's
     * helper, like Android's, throws IllegalArgumentException for a version below 1 and passes the
     * factory to the database it opens.
     */
    public SQLiteOpenHelper(Context context, String name, Object cursorFactory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public String getDatabaseName() {
        return name;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return open(password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return open(SQLiteDatabase.getBytes(password));
    }

    public synchronized SQLiteDatabase getWritableDatabase(byte[] password) {
        return open(password);
    }

    /**
     * This stub has no read-only fallback: if the writable open fails, the failure passes up,
     * while SQLCipher's helper then retries read-only.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) database.close();
        database = null;
    }

    private SQLiteDatabase open(byte[] key) {
        if (database != null && database.isOpen()) return database;
        android.database.sqlite.SQLiteDatabase host;
        if (name == null) {
            host = android.database.sqlite.SQLiteDatabase.create(null);
        } else {
            File file = context.getDatabasePath(name);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            checkKey(new File(file.getPath() + "-key"), file.exists(), key);
            host = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        }
        SQLiteDatabase db = new SQLiteDatabase(host);
        int current = host.getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) onCreate(db);
                else onUpgrade(db, current, version);
                host.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        onOpen(db);
        database = db;
        return db;
    }

    private static void checkKey(File keyFile, boolean dbExists, byte[] key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
            if (dbExists && keyFile.exists()) {
                if (!Arrays.equals(hash, Files.readAllBytes(keyFile.toPath()))) {
                    throw new SQLiteException("file is not a database");
                }
            } else {
                Files.write(keyFile.toPath(), hash);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new SQLiteException("cannot check the database key: " + e);
        }
    }
}
