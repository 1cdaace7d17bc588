/*
 * Room's generated database for RequestDataBase, holding a single WrappedRequest table at schema
 * version 1. createOpenHelper builds the table and the master row that holds the identity hash,
 * and on open it keeps the database and starts invalidation tracking. clearAllTables empties the
 * table; requestDao lazily creates the one RequestDao_Impl for this database.
 */
package evlaria.storage.cachestorage.roomrequestdb;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of RequestDataBase that Room looks up by name: the WrappedRequest table
 * (version 1) and its DAO, RequestDao_Impl.
 */
public final class RequestDataBase_Impl extends RequestDataBase {
    /**
     * A request row keyed by a text id. Its flags and counters are non-null integers, while the
     * path, method, params and headers may be null.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `WrappedRequest` (`urlPath` TEXT, "
            + "`method` TEXT, `params` TEXT, `headers` TEXT, `creationTimeStamp` INTEGER NOT NULL, "
            + "`isRetry` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `allowRetry` INTEGER NOT NULL, "
            + "`showLogs` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`id`))";
    /**
     * Written into room_master_table and passed as both identity hashes; Room compares it with the
     * stored hash when it opens the database.
     */
    private static final String IDENTITY_HASH = "wrapped-request-v1";

    private volatile RequestDao requestDao;

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        // The 1 is the schema version that Room checks against the version on disk.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL(CREATE_TABLE);
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row 42 is where Room keeps its identity hash; INSERT OR REPLACE leaves
                // a single row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `WrappedRequest`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // Keeping the database before starting the tracker lets tracker setup and later
                // queries use this connection.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(openHelper)
                .build();
        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are given, so the tracker watches only the WrappedRequest
        // table.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "WrappedRequest");
    }

    @Override
    public void clearAllTables() {
        // Deleting and vacuuming block on disk, so they may not run on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `WrappedRequest`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // The checkpoint and VACUUM run in finally, even if the delete fails. SQLite cannot
            // VACUUM inside a transaction, so that step is skipped when an outer transaction is
            // still open.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) db.execSQL("VACUUM");
        }
    }

    @NonNull
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> converters = new HashMap<>();
        // Lists the converter classes that RequestDao_Impl needs, so Room can supply them.
        converters.put(RequestDao.class, RequestDao_Impl.getRequiredConverters());
        return converters;
    }

    @NonNull
    @Override
    public RequestDao requestDao() {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // DAO, and the lock makes sure only one instance is created.
        if (requestDao == null) {
            synchronized (this) {
                if (requestDao == null) requestDao = new RequestDao_Impl(this);
            }
        }
        return requestDao;
    }
}
