/*
 * Stores task data in an encrypted SQLCipher database and reads it back as model objects: tasks
 * with their waypoints, inventory, scans, notes, shared locations and customers, plus users,
 * shifts, messages, deposits, runs, breaks, floating inventory, wifi scan history and raw JSON
 * copies of server objects. Callers construct the handler, call initializeSQLCipher with the key
 * to open the database, use the storage methods, and end with closeDatabase. Until the database is
 * open the storage methods skip their work and return false, null or empty results. Nearly every
 * method copies the database field into a local, checks that it is open, takes the class-wide lock
 * and checks again, so a concurrent closeDatabase cannot pull the handle away mid-statement.
 * Writers flatten a task into rows across several tables, createTask and createWaypoint rebuild it
 * with one query per child table, and the raw JSON kept beside the rows lets extras be patched and
 * a listener be told of each change.
 */
package evlaria.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.JsonObject;

import evlaria.content.announcements.AdminMessage;
import evlaria.db.FloatingInventoryStorage;
import evlaria.db.RunStorage;
import evlaria.gson.util.GsonUtil;
import evlaria.location.wifi.db.WifiScanDBInfo;
import evlaria.location.wifi.db.WifiScanStorage;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.Break;
import evlaria.models.Customer;
import evlaria.models.Deposit;
import evlaria.models.DoneQuestion;
import evlaria.models.FloatingInventory;
import evlaria.models.InventoryItem;
import evlaria.models.Merchant;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.SharedLocation;
import evlaria.models.User;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.WifiNetworkScanHistory;
import evlaria.models.enums.PaymentMethod;
import evlaria.models.inventory.FloatingInventoryItem;
import evlaria.models.runs.Run;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskJsonProvider;
import evlaria.shift.Shift;
import evlaria.shift.ShiftStorage;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Utils;
import evlaria.util.ext.JSONObjectExtensions;
import evlaria.util.ext.StringExtensions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves every storage interface listed here, so callers of any of them share the same
 * open handle, lock and JSON listener.
 */
public class LocalDBHandler implements TasksStorage, DBMigrationHandler, SecuredStorage,
        MessageStorage, CustomerStorage, DepositStorage, ShiftStorage, RunStorage, WifiScanStorage,
        TaskJsonProvider, BreaksPersistentStorage, FloatingInventoryStorage {

    /**
     * Static, so it is shared by every LocalDBHandler instance, not just this one, and all reads
     * and writes in the class synchronize on it. Java monitors are reentrant, which is what lets a
     * locked method such as addTask call other locked methods like addInventory or addScan on the
     * same thread without blocking itself.
     */
    public static final Object lock = new Object();

    /**
     * Helper that creates and migrates the database file. It is set in the constructor and nulled
     * by closeDatabase, after which initializeSQLCipher can no longer open anything.
     */
    @Nullable
    public LocalDB db;
    /**
     * Open handle to the database: null until initializeSQLCipher succeeds, and null again after
     * closeDatabase. Methods read it into a local first because closeDatabase may null it between
     * two reads of the field.
     */
    @Nullable
    public SQLiteDatabase database;
    /**
     * Used only in log text and as the owning user passed into each NoteData built in
     * createWaypoint; no query is filtered by it.
     */
    public final long userId;
    /**
     * Holds the migration flag read by migrated and written by markAsMigrated.
     */
    @NonNull
    public final KeyValueStorage keyValueStorage;
    /**
     * clearStorage is delegated to it; the handler does no clearing of its own there.
     */
    public final StorageDisposable disposable;
    /**
     * Supplies the statistics config that decides whether customer rows are dropped as soon as a
     * task ends or only after a number of hours (see removeOrCompleteTask and createTask).
     */
    @NonNull
    public final ConfigProvider configProvider;
    /**
     * When set, saveJsonObject reports each stored JSON object to it, including objects written
     * while patching extras.
     */
    @Nullable
    public DbJsonListener jsonListener;

    /**
     * Counter appended to the timing strings built in updateTask, getTasks, getExistingTaskIds and
     * updateTaskStatus; it is incremented once each time one of those strings is built.
     */
    public int logCount;

    /**
     * Static factory so tests can see how the LocalDB helper is built; each call builds a new
     * helper.
     */
    @VisibleForTesting
    public static class SQLiteDbFactory {

        @VisibleForTesting
        @NonNull
        @Contract("_, _ -> new")
        public static LocalDB createDBInstance(@NonNull final Context context, @NonNull final DBMigrationHandler migrationHandler) {
            // The helper is created but no connection is opened here; opening needs the key given
            // to initializeSQLCipher.
            return new LocalDB(context, 123, migrationHandler);
        }

    }

    /**
     * Builds the helper with this handler as its migration handler, so migrations read and write
     * the flag kept in keyValueStorage. The database stays closed, with database null, until
     * initializeSQLCipher is called.
     */
    public LocalDBHandler(@NonNull final Context context, @NonNull final StorageDisposable disposable,
                   @NonNull final KeyValueStorage keyValueStorage,
                   @NonNull final ConfigProvider configProvider, final long userId) {

        db = SQLiteDbFactory.createDBInstance(context, this);
        this.keyValueStorage = keyValueStorage;
        this.configProvider = configProvider;
        this.userId = userId;
        this.disposable = disposable;
    }

    /**
     * Opens the encrypted database with the given key and keeps the handle in database. Returns
     * false, leaving database null, when the helper has already been closed or the open throws
     * SQLiteException. Callers must check the result: with a null handle the storage methods
     * quietly do nothing.
     */
    public boolean initializeSQLCipher(@NonNull String encryptKey) {
        if (this.db != null) {
            try {
                database = db.getWritableDatabase(encryptKey);
                return true;
            } catch (SQLiteException exception) {
                // The exception is logged and reported as non-fatal rather than rethrown, so the
                // caller only sees false.
                BringgLog.error(LogTag.DATA_BASE, "clearing userId - db initialization failed, userId = " + userId);
                BringgLog.nonFatal(exception);
                return false;
            }
        }
        BringgLog.error("DB init", "db instance is null");
        return false;
    }

    /**
     * Builds the comma-separated ? list for an SQL IN clause, one placeholder per bound argument;
     * for len 3 it returns "?,?,?". A len below 1 throws RuntimeException, so callers must check
     * for empty input first, as removeTasks does.
     */
    @NonNull
    public static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            // Each placeholder after the first takes two characters (",?"), hence len * 2 - 1; for
            // len 3 that is 5, the length of "?,?,?".
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Reads the one-time migration flag, false when the key has never been written. The key is
     * spelled "db_migated" and has to stay spelled that way, or existing installs would read false
     * again.
     */
    @Override
    public boolean migrated() {
        return keyValueStorage.getBoolean("db_migated", false);
    }

    @Override
    public void markAsMigrated() {
        keyValueStorage.save("db_migated", true);
    }

    /**
     * Writes a task and all of its children; cluster tasks are skipped entirely. Steps run in this
     * order: JSON copies, the Tasks row, the customer link, each waypoint with its notes,
     * inventory and done questions, the shared locations, then scans. An SQLiteException at any
     * step is logged and ends the remaining steps, but rows already written stay unless the caller
     * wrapped the call in a transaction, as addTasksWithTransaction does.
     */
    @Override
    public void addTask(@NonNull final Task task, @Nullable final JSONObject json) {
        final SQLiteDatabase db = database;
        // Checked before and again inside the lock: closeDatabase also locks, so the second check
        // sees a close that happened while this thread was waiting.
        if (isDatabaseOpen(db) && !task.isCluster()) {
            synchronized (lock) {
                try {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = task.serializeToDB(true);
                        saveTaskJson(db, json);
                        // CONFLICT_REPLACE deletes any row that clashes on a unique key and
                        // inserts the new one, so re-adding a known task overwrites it rather than
                        // failing.
                        db.insertWithOnConflict("Tasks", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        // Links the task to its customer and upserts the customer; this returns
                        // early for a null customer or an id of 0.
                        addCustomerByTask(db, task.getCustomer(), task.getId());

                        List<Waypoint> points = task.getWayPoints();
                        if (points != null && isDatabaseOpen(db)) {
                            for (Waypoint waypoint : points) {
                                // true makes addWayPoint insert-or-replace rather than update,
                                // since the waypoint rows may not exist yet.
                                addWayPoint(db, waypoint, true);
                            }
                        }

                        List<SharedLocation> sharedLocations = task.getSharedLocations();
                        if (sharedLocations != null) {
                            for (SharedLocation sl : sharedLocations) {
                                // Written through the database field rather than the local db,
                                // under the same reentrant lock.
                                addSharedLocation(sl);
                            }
                        }

                        if (task.hasScans()) {
                            addScans(db, task.getScans());
                        }
                    } else {
                        BringgLog.error("add task", "db is null");
                    }
                } catch (SQLiteException e) {
                    Log.e("LocalDBHandler", "addTask: ", e);
                }
            }
        }
    }

    /**
     * Stores raw JSON next to the parsed rows: each object in "way_points" goes to Waypoint_Json,
     * each in "task_inventories" to Inventory_Json, and the whole task object, arrays included, to
     * Task_Json. Each stored object must carry an "id"; an element without one is logged and
     * skipped by saveJsonObject while the rest still save. A null json writes nothing.
     */
    public void saveTaskJson(@NonNull final SQLiteDatabase db, @Nullable final JSONObject json) {
        if (json == null) {
            return;
        }

        saveJsonArray(db, "Waypoint_Json", json.optJSONArray("way_points"));
        saveJsonArray(db, "Inventory_Json", json.optJSONArray("task_inventories"));
        saveJsonObject(db, "Task_Json", json);
    }

    public final void saveJsonArray(@NonNull final SQLiteDatabase db, @NonNull final String table, @Nullable final JSONArray array) {
        if (array == null) {
            return;
        }
        // Elements that are not JSON objects, such as numbers, strings or null, come back null
        // from optJSONObject and are passed over.
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.optJSONObject(i);
            if (json != null) {
                saveJsonObject(db, table, json);
            }
        }
    }

    /**
     * Stores one object's text keyed by its "id", replacing an older copy, then tells jsonListener
     * which model changed if the table maps to one through Models.findByDbTable. Anything thrown,
     * including an absent id, an id that cannot be read as a number or a null json, is caught and
     * logged, so callers never see a failure and nothing is stored or reported for that object.
     */
    public final void saveJsonObject(@NonNull final SQLiteDatabase db, @NonNull final String table, @Nullable final JSONObject json) {
        ContentValues cv = new ContentValues(2);
        try {
            final long id = json.getLong("id");
            cv.put("id", id);
            cv.put("json_text", json.toString());

            db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // Read into a local so a concurrent setDbJsonListener(null) cannot clear it between
            // the null check and the call.
            final DbJsonListener jsonListener = this.jsonListener;
            if (jsonListener != null) {
                // Tables with no matching model are still written, but the listener is not told.
                final Models model = Models.findByDbTable(table);
                if (model != null) {
                    jsonListener.onJsonUpdated(model, id, json);
                }
            }
        } catch (Throwable e) {
            BringgLog.error("LocalDBHandler", "error saving json - couldn't parse object id, json=" + json);
        }
    }

    /**
     * Adds many tasks inside one transaction so they commit together. addTask catches its own
     * SQLiteException, so such a failure does not roll back the batch; only other exceptions
     * escaping addTask reach the catch here, and then endTransaction runs without
     * setTransactionSuccessful and the whole batch is rolled back.
     */
    @Override
    public void addTasksWithTransaction(@NonNull final Map<Task, JSONObject> taskListHashMap) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            // Start time for the duration logged below; it is taken before the lock, so time spent
            // waiting for other threads is included.
            long prc = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.beginTransaction();
                        try {
                            for (Map.Entry<Task, JSONObject> taskEntry : taskListHashMap.entrySet()){
                                addTask(taskEntry.getKey(), taskEntry.getValue());
                            }
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            BringgLog.nonFatal("LocalDBHandler", "error inserting task list to db, tasksSize=" + taskListHashMap.size(), e);
                        } finally {
                            // Runs in every case, committing when setTransactionSuccessful was
                            // reached and rolling back otherwise.
                            db.endTransaction();
                        }
                    }
                    // This log sits inside the lock but outside the open check, so it is also
                    // written when the database closed while this thread waited.
                    BringgLog.info("LocalDBHandler", "updating " + taskListHashMap.size() + " tasks to local db took "
                            + (System.currentTimeMillis() - prc) + " ms.");
                }
            } catch (SQLiteException e) {
                BringgLog.nonFatal("LocalDBHandler", "error inserting task list to db, tasksSize=" + taskListHashMap.size(), e);
            }
        }
    }

    /**
     * Writes one waypoint and its children. With addNewWayPoint true the row is inserted or
     * replaced; with false it updates the row matching both id and task_id and writes nothing when
     * no such row exists. Notes and inventories go through their own locked methods, which use the
     * database field rather than the db argument.
     */
    public void addWayPoint(@Nullable final SQLiteDatabase db, @NonNull final Waypoint wayPoint, final boolean addNewWayPoint) {
        if (isDatabaseOpen(db)) {
            try {
                ContentValues cv = wayPoint.serializeToDB(addNewWayPoint);
                // The link uses the waypoint's task id, so the waypoint's customer is tied to the
                // same task as the task's own customer.
                addCustomerByTask(db, wayPoint.getCustomer(), wayPoint.getTaskId());
                if (addNewWayPoint) {
                    db.insertWithOnConflict("wayPoints", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    // The WHERE clause joins two long values into the text, so no quoting is
                    // involved.
                    db.updateWithOnConflict("wayPoints", cv,
                            "id=" + wayPoint.getId() + " AND task_id=" + wayPoint.getTaskId(),
                            null, SQLiteDatabase.CONFLICT_REPLACE);
                }

                final Collection<NoteData> notes = wayPoint.getNotes();
                final long wayPointId = wayPoint.getId();
                if (notes != null && !notes.isEmpty()) {
                    for (NoteData note : notes) {
                        addNote(wayPointId, note);
                    }
                }

                if (wayPoint.hasInventories()) {
                    final Collection<InventoryItem> inventories = wayPoint.getInventories();
                    if (db != null) {
                        for (InventoryItem item : inventories) {
                            addInventory(item);
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addWayPoint: ", e);
            }
        }

        // Done questions are handled outside the open check; markQuestionAsDone checks again and
        // writes nothing when the database is closed. getDoneQuestions is called in every case, so
        // it must not return null.
        final Collection<DoneQuestion> doneQuestions = wayPoint.getDoneQuestions();
        if (!doneQuestions.isEmpty()) {
            // A single question is written directly; otherwise the loop walks a copy, so the
            // waypoint's own collection is not iterated while rows are written.
            if (doneQuestions.size() == 1) {
                markQuestionAsDone(doneQuestions.iterator().next());
            } else {
                for (DoneQuestion question : new ArrayList<>(doneQuestions)) {
                    markQuestionAsDone(question);
                }
            }
        }
    }

    /**
     * Rewrites an existing task from the model. Unlike addTask it only updates the Tasks row, so
     * no row is created for an unknown id, and it leaves the JSON tables and shared locations
     * alone. Inventory and scan rows with negative ids are deleted first, then each waypoint is
     * rewritten through addWayPoint in update mode, which re-inserts the waypoint inventories from
     * the model, and last the task's scans are inserted again.
     */
    @Override
    public void updateTask(@NonNull final Task task) {
        final SQLiteDatabase db = database;
        if (!task.isCluster() && isDatabaseOpen(db)) {
            long prc = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = task.serializeToDB(false);
                        db.updateWithOnConflict("Tasks", cv, "id=" + task.getId(), null, SQLiteDatabase.CONFLICT_REPLACE);
                        addCustomerByTask(db, task.getCustomer(), task.getId());

                        // Only inventory rows with id below zero and scan rows with inventory_id
                        // below zero are deleted; rows with positive ids stay and are overwritten
                        // by the inserts that follow.
                        removeLocalInventories(task.getId());
                        removeLocalScans(task.getId());

                        updateWayPoints(db, task.getWayPoints());

                        if (task.hasScans()) {
                            addScans(db, task.getScans());
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateTask: ", e);
            }
            // timing summary, built but not logged
            new StringBuilder().append("db updateTask prc = ").append(System.currentTimeMillis() - prc)
                    .append(" logCount = ").append(logCount++)
                    .append(" mainThread = ").append(Looper.myLooper() == Looper.getMainLooper()).toString();
        }
    }

    /**
     * Inserts or replaces one inventory row and then recurses into its sub-items, so a tree of any
     * depth is written parent first. Each level takes the lock again, which works because the
     * monitor is reentrant.
     */
    @Override
    public void addInventory(@NonNull final InventoryItem inventoryItem) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = inventoryItem.serializeToDB();
                        db.insertWithOnConflict("Task_Inventory", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                        if (inventoryItem.hasSubInventory()) {
                            for (final InventoryItem sub : inventoryItem.getSubInventory()) {
                                addInventory(sub);
                            }
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addInventory: ", e);
            }
        }
    }

    /**
     * Updates items in one transaction. updateInventory catches SQLiteException itself, so only
     * other exceptions are logged here, and those roll the transaction back. updateInventory calls
     * back here for sub-items, which opens a nested transaction inside the current one.
     */
    @Override
    public void updateInventories(@NonNull Collection<InventoryItem> itemsList) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    db.beginTransaction();
                    try {
                        for (InventoryItem item : itemsList) {
                            updateInventory(item);
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        BringgLog.error("updateInventories",
                                !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "error");
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    BringgLog.error("updateInventories", "db is null");
                }
            }
        }
    }

    /**
     * Starts each waypoint's task at the same time by calling startTask once per waypoint. The
     * results are discarded and no transaction spans the loop, so a failure partway leaves the
     * earlier updates in place.
     */
    @Override
    public void massStart(Waypoint[] wayPoints, long time) {
        for (Waypoint waypoint : wayPoints) {
            startTask(waypoint.getTaskId(), waypoint.getId(), time);
        }
    }

    /**
     * Same as massStart but for check-in. The waypoint's own id is passed both as the waypoint to
     * mark and as the task's active waypoint.
     */
    @Override
    public void massCheckIn(Waypoint[] wayPoints, long time) {
        for (Waypoint waypoint : wayPoints) {
            checkInTask(waypoint.getTaskId(), waypoint.getId(), waypoint.getId(), time);
        }
    }

    /**
     * Deletes by id alone, whatever task or waypoint the row belongs to.
     */
    @Override
    public void removeInventoryById(long inventoryId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Task_Inventory", "id=" + inventoryId, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeInventoryById: ", e);
            }
        }
    }

    /**
     * Deletes a task's inventory rows whose id is negative; for taskId 12 the clause is
     * "task_id=12 AND id<0". updateTask calls it before rewriting waypoints.
     */
    public void removeLocalInventories(long taskId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Task_Inventory", "task_id=" + taskId + " AND " + "id" + "<" + 0, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeLocalInventories: ", e);
            }
        }
    }

    /**
     * Same for scans, filtering on inventory_id: for taskId 12 the clause is "task_id=12 AND
     * inventory_id<0".
     */
    public void removeLocalScans(long taskId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Task_Scans", "task_id=" + taskId + " AND " + "inventory_id" + "<" + 0, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeLocalScans: ", e);
            }
        }
    }

    /**
     * Updates the row matching id, task_id and waypoint_id together; if any of the three differs
     * from the stored row nothing is written, since an update never inserts. Sub-items go through
     * updateInventories.
     */
    @Override
    public void updateInventory(@NonNull final InventoryItem inventoryItem) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = inventoryItem.serializeToDB();
                        db.updateWithOnConflict("Task_Inventory", cv, "id"
                                        + "=" + inventoryItem.getId() + " AND " + "task_id"
                                        + "=" + inventoryItem.getTaskId() + " AND "
                                        + "waypoint_id" + "=" + inventoryItem.getWayPointId(),
                                null, SQLiteDatabase.CONFLICT_REPLACE);

                        if (inventoryItem.hasSubInventory()) {
                            updateInventories(inventoryItem.getSubInventory());
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateInventory: ", e);
            }
        }
    }

    /**
     * Changes only coc_type on the row with the item's id; the other columns keep their values.
     */
    @Override
    public void updateInventoryCocType(@NonNull final InventoryItem inventoryItem, @NonNull final Integer coType) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = new ContentValues();
                        cv.put("coc_type", coType);
                        db.updateWithOnConflict("Task_Inventory", cv, "id=" + inventoryItem.getId(),
                                null, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateInventoryCoCType: ", e);
            }
        }
    }

    /**
     * Matches the inventory row by inventoryItemId and changes only assigned_scan_string and
     * quantity.
     */
    @Override
    public void assignScanToInventoryItem(long taskId, long waypointId, long inventoryItemId, @NonNull String assignedScanString, int quantity) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = new ContentValues();
                        cv.put("assigned_scan_string", assignedScanString);
                        cv.put("quantity", quantity);
                        db.updateWithOnConflict("Task_Inventory", cv,
                                "id=" + inventoryItemId,
                                null, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "assignScanToInventory: ", e);
            }
        }
    }

    /**
     * Inserts scans, joining the caller's transaction when one is already open on db, as inside
     * addTasksWithTransaction, and opening its own otherwise. db must be non-null whenever scans
     * is non-null, since inTransaction is called on it straight away; the callers here pass a
     * handle they have checked as open. In its own transaction, an exception escaping addScan
     * rolls back the whole batch.
     */
    public void addScans(@Nullable final SQLiteDatabase db, @Nullable final Collection<Scan> scans) {
        if (scans != null) {
            // Remembered once so begin, success and end are called only for a transaction this
            // method opened itself.
            boolean addInOwnTransaction = !db.inTransaction();
            // A copy is iterated, so the loop does not walk the caller's collection directly.
            ArrayList<Scan> scansList = new ArrayList<>(scans);
            if (addInOwnTransaction) {
                db.beginTransaction();
            }
            try {
                for (Scan scan : scansList) {
                    addScan(scan);
                }
                if (addInOwnTransaction) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                BringgLog.error("addTasksWithTransaction", !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "error");
            } finally {
                if (addInOwnTransaction) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Inserts or replaces one scan row; an SQLiteException is logged and swallowed here, so
     * addScans never sees it.
     */
    @Override
    public void addScan(@NonNull final Scan scan) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = scan.serializeToDB();
                        db.insertWithOnConflict("Task_Scans", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addScan: ", e);
            }
        }
    }

    /**
     * The one open test used throughout: a null handle (never opened, failed to open, or closed)
     * and a closed handle are treated the same.
     */
    public final boolean isDatabaseOpen(final SQLiteDatabase database) {
        return database != null && database.isOpen();
    }

    /**
     * Loads the direct children of an inventory item, each built by createInventoryItem, which
     * calls back here for its own children, so the whole subtree below parentInventoryId comes
     * back as nested items. Returns an empty list when the database is closed or there are no
     * children.
     */
    @NonNull
    public final List<InventoryItem> getChildInventories(long parentInventoryId){
        List<InventoryItem> inventoryList = new LinkedList<>();
        final SQLiteDatabase database = this.database;
        if (isDatabaseOpen(database)) {
            synchronized (lock) {
                if (isDatabaseOpen(database)) {
                    try (Cursor cursor = database.query("Task_Inventory", LocalDB.TASK_INVENTORY_COLUMNS,
                            "parent_inventory_id=?",
                            new String[]{String.valueOf(parentInventoryId)}, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            // Replaced by an ArrayList once there is at least one row; the
                            // LinkedList is only returned in the empty case.
                            inventoryList = new ArrayList<>();
                            while (!cursor.isAfterLast()) {
                                inventoryList.add(createInventoryItem(cursor));
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }
        return inventoryList;
    }

    /**
     * Returns each task whose stored status is not 4, built through createTask and ordered by id.
     * A row that passes the filter but whose model reports isDone is completed in the database
     * through completeTaskById with its end time and left out; that write sets status 4, so the
     * query skips the row next time. A task whose build throws SQLiteException is logged and
     * skipped.
     */
    @NonNull
    @Override
    public Collection<Task> getTasks() {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            long prc = System.currentTimeMillis();
            List<Task> tasks = new ArrayList<>();
            long prc2;
            synchronized (lock) {
                // Second start time, taken once the lock is held, so the gap between prc and prc2
                // is the time spent waiting for the lock.
                prc2 = System.currentTimeMillis();
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Tasks", LocalDB.TASK_COLUMNS, "status!=4",
                            null, null, null, "id ASC")) {
                        if (cursor != null && cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                try {
                                    Task task = createTask(cursor);
                                    // completeTaskById runs while this cursor is still open, under
                                    // the same reentrant lock.
                                    if (task.isDone()) {
                                        completeTaskById(task.getId(), task.getEndTime());
                                    } else {
                                        tasks.add(task);
                                    }
                                } catch (SQLiteException e) {
                                    final String errorMessage = e.getMessage() != null ? e.getMessage() : "unknown";
                                    BringgLog.error("get tasks from db", errorMessage);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    BringgLog.error("get tasks from db", "db is null");
                }
            }
            // timing summary, built but not logged
            new StringBuilder().append("db getTasks prc = ").append(System.currentTimeMillis() - prc)
                    .append(" prc2 = ").append(System.currentTimeMillis() - prc2)
                    .append(" logCount = ").append(logCount++)
                    .append(" mainThread = ").append(Looper.myLooper() == Looper.getMainLooper()).toString();
            return tasks;
        }
        return Collections.emptyList();
    }

    /**
     * Maps every task id in the Tasks table to its status, including the status 4 rows that
     * getTasks hides. For rows (5, status 2) and (8, status 4) the result is {5=2, 8=4}.
     */
    @NonNull
    @Override
    public Map<Long, Integer> getExistingTaskIds() {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            long prc = System.currentTimeMillis();
            Map<Long, Integer> taskIdsMap = new HashMap<>();
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Tasks", LocalDB.ID_STATUS_COLUMNS, null, null,
                            null, null, null)) {
                        if (cursor.moveToFirst()) {
                            // Column indices are looked up once before the loop rather than per
                            // row.
                            final int columnIdIndex = cursor.getColumnIndex("id");
                            final int columnStatusIndex = cursor.getColumnIndex("status");
                            while (!cursor.isAfterLast()) {
                                taskIdsMap.put(cursor.getLong(columnIdIndex), cursor.getInt(columnStatusIndex));
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
            // timing summary, built but not logged
            new StringBuilder().append("db getExistingTaskIds prc = ").append(System.currentTimeMillis() - prc)
                    .append(" logCount = ").append(logCount++)
                    .append(" mainThread = ").append(Looper.myLooper() == Looper.getMainLooper()).toString();
            return taskIdsMap;
        }
        return Collections.emptyMap();
    }

    /**
     * Sets the task to status 2 with the given active waypoint and start time, marks it active,
     * then sets that waypoint's row to status 2 through updateWayPointStatusRow. The
     * non-short-circuit | makes the waypoint update run even when the task update already
     * succeeded. The result is true if either statement changed a row, and false for a closed
     * database or an SQLiteException.
     */
    @Override
    public boolean startTask(long taskId, long activeWayPointId, long time) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(db)) {
                        return false;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("active_waypoint_id", activeWayPointId);
                    cv.put("status", 2);
                    cv.put("start_time", time);
                    cv.put("is_active", true);
                    // update returns the number of rows changed, so false here means no Tasks row
                    // has this id.
                    boolean taskUpdate = db.update("Tasks", cv, "id=" + taskId, null) > 0;
                    if (!taskUpdate) {
                        BringgLog.error("LocalDBHandler", "updating start task on db failed, taskId="
                                + taskId);
                    }
                    boolean result = taskUpdate | updateWayPointStatusRow(taskId, activeWayPointId, 2, time);
                    // Reached only when neither the task row nor the waypoint row changed.
                    if (!result){
                        BringgLog.error("LocalDBHandler", "updating start task waypoint on db failed, taskId="
                                + taskId + ", waypointId=" + activeWayPointId);
                    }
                    return result;
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "startTask: ", e);
            }
        }
        return false;
    }

    /**
     * Same shape as startTask with status 3: the task gets activeWayPointId and is marked active,
     * while wayPointId picks the waypoint row whose status is set. Unlike startTask, no start time
     * is written to the task and nothing is logged on failure.
     */
    @Override
    public boolean checkInTask(long taskId, long wayPointId, final long activeWayPointId, long time) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(db)) {
                        return false;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("active_waypoint_id", activeWayPointId);
                    cv.put("status", 3);
                    cv.put("is_active", true);
                    boolean taskUpdate = db.update("Tasks", cv, "id=" + taskId, null) > 0;
                    return taskUpdate | updateWayPointStatusRow(taskId, wayPointId, 3, time);
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "checkInTask: ", e);
            }
        }
        return false;
    }

    /** Marks the waypoint done (status 4) now, leaving the task's active waypoint as it is. */
    public void setWayPointDone(long taskId, long wayPointId) {
        updateWayPointStatus(taskId, wayPointId, 4, System.currentTimeMillis(), false);
    }

    /**
     * Sets a waypoint's status and, when asked, also points the task's active_waypoint_id at it.
     * Both writes happen under one hold of the lock, and the result is true if either changed a
     * row. Returns false for a closed database or an SQLiteException.
     */
    @Override
    public boolean updateWayPointStatus(final long taskId, final long wayPointId, int wayPointStatus, long time, boolean setAsActiveWaypoint) {
        if (!isDatabaseOpen(database)) {
            return false;
        }
        try {
            synchronized (lock) {
                boolean result = updateWayPointStatusRow(taskId, wayPointId, wayPointStatus, time);
                if (setAsActiveWaypoint) {
                    final SQLiteDatabase db = database;
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = new ContentValues();
                        cv.put("active_waypoint_id", wayPointId);
                        result |= db.update("Tasks", cv, "id=" + taskId, null) > 0;
                    }
                }
                return result;
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "updateWayPointStatus: ", e);
        }
        return false;
    }

    /**
     * Updates the status of the waypoint row matching both task and waypoint id and stamps time
     * into the column for that status: start_time for Waypoint.Status.STARTED, arrived_at for
     * CHECKED_IN and ended_at for DONE, while any other status writes only the status column. It
     * takes no lock itself; the callers in this class hold lock when calling it. Returns whether a
     * row changed.
     */
    public final boolean updateWayPointStatusRow(final long taskId, final long wayPointId, final int wayPointStatus, final long time) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            ContentValues cv = new ContentValues();
            cv.put("status", wayPointStatus);
            switch (wayPointStatus) {
                case Waypoint.Status.STARTED:
                    cv.put("start_time", time);
                    break;
                case Waypoint.Status.CHECKED_IN:
                    cv.put("arrived_at", time);
                    break;
                case Waypoint.Status.DONE:
                    cv.put("ended_at", time);
                    break;
            }

            return db.update(
                    "wayPoints",
                    cv,
                    "task_id" + "=" + taskId
                            + " AND "
                            + "id" + "=" + wayPointId,
                    null
            ) > 0;
        }
        return false;
    }

    /**
     * Applies address and contact edits made in the app to the waypoint row. The update runs only
     * when the serialized values contain at least one of the listed keys; without any of them
     * nothing is written, even if other keys are present.
     */
    @Override
    public void updateWayPoint(@NonNull WayPointUpdatedDataFromApp updatedData) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues contentValues = updatedData.serializeWayPointDataToDB();
                        boolean shouldUpdate = contentValues.containsKey("address")
                                || contentValues.containsKey("name")
                                || contentValues.containsKey("address_second_line")
                                || contentValues.containsKey("no_earlier_than")
                                || contentValues.containsKey("no_later_than")
                                || contentValues.containsKey("phone")
                                || contentValues.containsKey("email")
                                || contentValues.containsKey("lat")
                                || contentValues.containsKey("lng");
                        if (shouldUpdate) {
                            db.update(
                                    "wayPoints",
                                    contentValues,
                                    "task_id" + "=" + updatedData.getTaskId()
                                            + " AND "
                                            + "id" + "=" + updatedData.getWayPointId(),
                                    null
                            );
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateWayPoint: ", e);
            }
        }
    }

    /**
     * Rewrites each waypoint in update mode, walking a copy of the list. A null list or a null db
     * does nothing; addWayPoint repeats the open check for each waypoint.
     */
    public void updateWayPoints(@Nullable final SQLiteDatabase db, @Nullable final List<Waypoint> wayPoints) {
        if (wayPoints != null && db != null) {
            ArrayList<Waypoint> pointsList = new ArrayList<>(wayPoints);
            for (final Waypoint waypoint : pointsList) {
                addWayPoint(db, waypoint, false);
            }
        }
    }

    /**
     * Inserts or replaces one note row, built by the note for this waypoint id.
     */
    @Override
    public void addNote(long wayPointId, NoteData note) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.insertWithOnConflict("Notes", null, note.serializeToDB(wayPointId), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addNote: ", e);
            }
        }
    }

    /**
     * Deletes by note id only.
     */
    @Override
    public void removeNote(long noteId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Notes", "id=" + noteId, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeNote: ", e);
            }
        }
    }

    /**
     * Sets only the status column and returns whether a row changed. The timing builder below is
     * reached only when nothing was returned inside the lock, that is, after a close seen inside
     * the lock or after an SQLiteException.
     */
    @Override
    public boolean updateTaskStatus(final long id, int status) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            long prc = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        BringgLog.debug("LocalDBHandler", "task " + id + " status changed to " + status);
                        ContentValues cv = new ContentValues();
                        cv.put("status", status);
                        return db.update("Tasks", cv, "id=" + id, null) > 0;
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateTaskStatus: ", e);
            }
            // timing summary, built but not logged
            new StringBuilder().append("db updateTaskStatus prc = ").append(System.currentTimeMillis() - prc)
                    .append(" logCount = ").append(logCount++)
                    .append(" mainThread = ").append(Looper.myLooper() == Looper.getMainLooper()).toString();
        }
        return false;
    }

    /**
     * Writes the three amounts, with amountLeftToBePaid going into the cash column that
     * getTasksAvailableForDeposit and getTasksWithPendingCash filter on. Unlike most updates here,
     * the id is bound as a ? argument.
     */
    @Override
    public boolean updateTaskPricing(final long id, final double totalPrice, final double deliveryPrice, final double amountLeftToBePaid) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(db)) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("total_price", totalPrice);
                    values.put("delivery_price", deliveryPrice);
                    values.put("cash", amountLeftToBePaid);
                    return db.update("Tasks", values, "id=?", new String[]{String.valueOf(id)}) > 0;
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateTaskPricing: ", e);
            }
        }
        return false;
    }

    /**
     * Replaces the "extras" member of the stored task JSON and saves it back through
     * saveJsonObject, which also notifies the listener. Nothing happens when no Task_Json row
     * exists for id. The stored Gson object is first converted to an org.json object, the type
     * saveJsonObject takes.
     */
    @Override
    public void updateTaskExtras(final long id, @NonNull final JSONObject extras) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    final JSONObject taskJson = JSONObjectExtensions.toJSONObject(getTaskJson(id));
                    if (taskJson != null) {
                        try {
                            taskJson.put("extras", extras);
                            saveJsonObject(db, "Task_Json", taskJson);
                        }  catch (Throwable e) {
                            BringgLog.error("LocalDBHandler", "error saving json - couldn't parse task and update extras, " +
                                    "json=" + taskJson + " extras=" + extras);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets is_paid on the waypoint row matching both task and waypoint id; true only if a row
     * changed.
     */
    @Override
    public boolean updateWayPointPaid(long taskId, long wayPointId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(db)) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("is_paid", true);
                    return db.update("wayPoints", values,
                            "task_id" + "=" + taskId + " AND " + "id" + "=" + wayPointId,
                            null) > 0;
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateWayPointPaid: ", e);
            }
        }
        return false;
    }

    /**
     * Same pattern, setting is_tip_collected instead.
     */
    @Override
    public boolean updateWayPointTipCollected(long taskId, long wayPointId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(db)) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("is_tip_collected", true);
                    return db.update("wayPoints", values,
                            "task_id" + "=" + taskId + " AND " + "id" + "=" + wayPointId,
                            null) > 0;
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateWayPointTipCollected: ", e);
            }
        }
        return false;
    }

    /**
     * Writes the same is_paid column as updateWayPointPaid, so both calls leave the stored row the
     * same way.
     */
    @Override
    public boolean updateWayPointCashCollected(long taskId, long wayPointId) {
        final SQLiteDatabase database = this.database;
        if (isDatabaseOpen(database)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(database)) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("is_paid", true);
                    return database.update("wayPoints", values,
                            "task_id" + "=" + taskId + " AND " + "id" + "=" + wayPointId,
                            null) > 0;
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateWayPointCashCollected: ", e);
            }
        }
        return false;
    }

    /**
     * Shared body of removeTaskById and completeTaskById; task id 0 is rejected with false.
     * Removing deletes the Tasks row, its waypoints and each waypoint's notes, shared locations
     * and done questions. Completing keeps the rows but sets the waypoints and the task to status
     * 4, clears the active waypoint and stores endTime. Both paths then drop the task's alerts
     * and, when configured, its customer link.
     */
    public final boolean removeOrCompleteTask(long taskId, boolean removeTask, long endTime) {
        if (taskId == 0) return false;
        final SQLiteDatabase db = database;
        if (!isDatabaseOpen(db)) {
            return false;
        }

        try {
            synchronized (lock) {
                if (!isDatabaseOpen(db)) {
                    return false;
                }

                // Read before any delete: once the wayPoints rows are gone, their ids could no
                // longer be found to clean up the child tables. getWayPoints builds full Waypoint
                // objects under the same reentrant lock.
                final List<Waypoint> wayPoints = getWayPoints(taskId);

                if (removeTask) {
                    db.delete("Tasks", "id=" + taskId, null);
                    db.delete("wayPoints", "task_id=" + taskId, null);

                    for (Waypoint waypoint : wayPoints) {
                        db.delete("Notes", "waypoint_id=" + waypoint.getId(), null);
                        db.delete("Shared_Locations", "waypoint_id=" + waypoint.getId(), null);
                        db.delete("DoneQuestions", "waypoint_id=" + waypoint.getId(), null);
                    }
                } else {
                    // The same ContentValues is reused: the waypoint rows receive only status, and
                    // the three task columns are added afterwards so they reach the Tasks row
                    // alone.
                    ContentValues values = new ContentValues();
                    values.put("status", 4);
                    db.update("wayPoints", values, "task_id=" + taskId, null);

                    values.put("active_waypoint_id", 0);
                    values.put("is_active", false);
                    values.put("ended_at", endTime);
                    db.update("Tasks", values, "id=" + taskId, null);
                }

                // Remove alerts on complete/remove
                db.delete("Order_Alerts", "task_id=" + taskId, null);

                // With immediate deletion configured the customer link goes now; otherwise
                // createTask removes it once the retention hours have passed.
                if (configProvider.getConfiguration().getStatisticsConfig().shouldDeleteCustomerDataImmediate()){
                    removeCustomerByTask(taskId);
                }

                BringgLog.debug("LocalDBHandler", "task removed, taskId: " + taskId);

                // Returned once the statements ran, whether or not any row matched taskId.
                return true;
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "completeTasksById: ", e);
        }
        return false;
    }

    /**
     * True when a Tasks row with this id has status 4; false for an absent row or a closed
     * database. createTask uses it to decide whether customer retention applies.
     */
    @Override
    public boolean isDone(final long taskId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (!isDatabaseOpen(db)) {
                    return false;
                }

                try (Cursor cursor = db.query(
                        "Tasks",
                        LocalDB.ID_COLUMNS,
                        "id=? AND status=?",
                        new String[]{
                                String.valueOf(taskId),
                                String.valueOf(4)
                        },
                        null,
                        null,
                        null
                )) {
                    return cursor.moveToFirst();
                }
            }
        }
        return false;
    }

    @Override
    public boolean removeTaskById(long taskId) {
        BringgLog.debug("LocalDBHandler", "removing task " + taskId);
        return removeOrCompleteTask(taskId, true, System.currentTimeMillis());
    }

    /**
     * Completes with the caller's end time; getTasks passes the time read from the task.
     */
    @Override
    public boolean completeTaskById(long taskId, final long time) {
        BringgLog.debug("LocalDBHandler", "completing task " + taskId + ", time=" + time);
        return removeOrCompleteTask(taskId, false, time);
    }

    /**
     * Completes with the current time as the end time.
     */
    @Override
    public boolean completeTaskById(final long taskId) {
        BringgLog.debug("LocalDBHandler", "completing task " + taskId);
        return removeOrCompleteTask(taskId, false, System.currentTimeMillis());
    }

    /**
     * Deletes many tasks with parameterised IN clauses. Waypoint ids are collected first, then the
     * Tasks, wayPoints and Order_Alerts rows go, then notes, shared locations and done questions
     * by the collected waypoint ids. An empty idList returns at once, which keeps makePlaceholders
     * from being called with 0. Customer rows are not touched here.
     */
    @Override
    public void removeTasks(@NonNull final Collection<Long> idList) {
        final SQLiteDatabase db = database;
        if (!idList.isEmpty() && isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        // Converted to strings because the query API binds selection arguments as
                        // String[].
                        final String[] stringIds = new String[idList.size()];
                        {
                            int i = 0;
                            for (Long id : idList) {
                                stringIds[i++] = String.valueOf(id);
                            }
                        }

                        final List<Long> wayPointIds = getWayPointIds(stringIds);
                        final String[] stringWpIds = new String[wayPointIds.size()];
                        {
                            for (int i = 0; i < wayPointIds.size(); ++i) {
                                stringWpIds[i] = String.valueOf(wayPointIds.get(i));
                            }
                        }

                        // For ids [3, 9] this is "(?,?)", and the array binds 3 and 9 in that
                        // order.
                        final String tasksIdsInClause = "(" + makePlaceholders(stringIds.length) + ")";

                        BringgLog.debug("LocalDBHandler", "tasks deleted: " + db.delete("Tasks", "id"
                                + " IN " + tasksIdsInClause, stringIds));
                        BringgLog.debug("LocalDBHandler", "waypoints deleted: " + db.delete("wayPoints", "task_id"
                                + " IN " + tasksIdsInClause, stringIds));

                        BringgLog.debug("LocalDBHandler", "alerts deleted: " + db.delete("Order_Alerts", "task_id"
                                + " IN " + tasksIdsInClause, stringIds));

                        // Tasks with no waypoints would give makePlaceholders a length of 0, which
                        // throws, so the child deletes are skipped.
                        if (stringWpIds.length > 0) {
                            final String wayPointsIdsInClause = "(" + makePlaceholders(stringWpIds.length) + ")";
                            BringgLog.debug("LocalDBHandler", "notes deleted: " + db.delete("Notes", "waypoint_id"
                                    + " IN " + wayPointsIdsInClause, stringWpIds));
                            BringgLog.debug("LocalDBHandler", "shared locations deleted: " + db.delete("Shared_Locations", "waypoint_id"
                                    + " IN " + wayPointsIdsInClause, stringWpIds));
                            BringgLog.debug("LocalDBHandler", "way-points questions deleted: " + db.delete("DoneQuestions", "waypoint_id"
                                    + " IN " + wayPointsIdsInClause, stringWpIds));
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeTasks: ", e);
            }
        }
    }

    /**
     * Updates the user row with the user's id. CONFLICT_IGNORE skips an update that would break a
     * constraint without raising an error, and no row is inserted when the id is absent; addUser
     * covers that case.
     */
    @Override
    public void updateUser(@NonNull User user) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.updateWithOnConflict("User", user.serializeToDB(), "id =?",
                                new String[]{String.valueOf(user.getId())}, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateUser: ", e);
            }
        }
    }

    /**
     * Inserts or replaces the user row.
     */
    @Override
    public void addUser(@NonNull final User user) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.insertWithOnConflict("User", null, user.serializeToDB(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addUser: ", e);
            }
        }
    }

    /**
     * Uses the userId argument, not the field of the same name, to pick the row.
     */
    @Override
    public void updateCurrentTask(long userId, long taskId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues values = new ContentValues();
                        values.put("current_task_id", taskId);
                        db.update("User", values, "id=" + userId, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateCurrentTask: ", e);
            }
        }
    }

    /**
     * Builds a User from the first row of the User table, or returns null when the table is empty
     * or the database is closed. The table is read with no filter, so the row returned does not
     * depend on the handler's userId.
     */
    @Override
    @Nullable
    public User getUser() {
        User user = null;
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("User", LocalDB.USER_COLUMNS,
                            null, null, null, null, null, null)) {
                        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                            final long userId = cursor.getLong(cursor.getColumnIndex("id"));
                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            final String phone = cursor.getString(cursor.getColumnIndex("phone"));
                            final String status = cursor.getString(cursor.getColumnIndex("status"));
                            final String subStatus = cursor.getString(cursor.getColumnIndex("sub_status"));

                            final String image = cursor.getString(cursor.getColumnIndex("image"));
                            final boolean admin = cursor.getInt(cursor.getColumnIndex("admin")) > 0;
                            final boolean beta = cursor.getInt(cursor.getColumnIndex("beta")) > 0;
                            final boolean debug = cursor.getInt(cursor.getColumnIndex("debug")) > 0;
                            final String email = cursor.getString(cursor.getColumnIndex("email"));
                            final String authToken = cursor.getString(cursor.getColumnIndex("authentication_token"));

                            user = new User(userId, name, phone, status, subStatus, image, admin, beta, debug, email, authToken);
                        }
                    }
                }
            }
        }

        return user;
    }

    /**
     * Reads the first Company row into a Merchant, passing null as the last constructor argument;
     * null when the table is empty or the database is closed.
     */
    @Nullable
    public Merchant getMerchant() {
        Merchant merchant = null;
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Company", LocalDB.COMPANY_COLUMNS,
                            null, null, null, null, null, null)) {
                        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                            final long id = cursor.getLong(cursor.getColumnIndex("id"));
                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            final String phone = cursor.getString(cursor.getColumnIndex("phone"));
                            final double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                            final double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                            final boolean beta = cursor.getInt(cursor.getColumnIndex("beta")) > 0;

                            merchant = new Merchant(id, name, phone, lat, lng, beta, null);
                        }
                    }
                }
            }
        }
        return merchant;
    }

    /**
     * Sets status 7, clears the active waypoint and marks the task inactive; its waypoints and
     * children are not touched. Returns whether a row changed.
     */
    @Override
    public boolean cancelTask(long taskId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (!isDatabaseOpen(db)) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("status", 7);
                    values.put("active_waypoint_id", 0);
                    values.put("is_active", false);
                    return db.update("Tasks", values, "id=" + taskId, null) > 0;
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "cancelTask: ", e);
            }
        }
        return false;
    }

    /**
     * Rebuilds a full Task from the current Tasks row of cursor, which must stay on that row. It
     * runs separate queries for the customer link, the waypoints (each with notes, customer and
     * done questions), each waypoint's shared locations, the top-level inventory with nested
     * children and the scans, so one task costs many queries. It may also delete customer data:
     * for a status 4 task that ended at least the configured number of hours ago, the customer
     * link is removed and the task comes back with no customer.
     */
    @NonNull
    public Task createTask(@NonNull final Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex("id"));

        long customerId = 0;
        // Task id 0 skips the customer lookup, leaving customerId 0, which getCustomerById turns
        // into null.
        if (id != 0 && isDatabaseOpen(database)) {
            boolean removed = false;
            if (isDatabaseOpen(database) && isDone(id) && !configProvider.getConfiguration().getStatisticsConfig().shouldDeleteCustomerDataImmediate()) {
                try (Cursor c = database.query("Tasks",
                        LocalDB.ENDED_AT_COLUMNS,
                        "id=?",
                        new String[]{String.valueOf(id)}, null, null, null, null)) {
                    if (c.moveToFirst()) {
                        long endedAt = c.getLong(c.getColumnIndex("ended_at"));
                        // Whole hours since the task ended, truncated by integer division. With a
                        // threshold of 48, a task that ended 48.5 hours ago gives 48 and is
                        // cleared, while one that ended 47.9 hours ago gives 47 and keeps its
                        // customer.
                        if ((System.currentTimeMillis() - endedAt) / 1000L / 60L / 60L
                                >= configProvider.getConfiguration().getStatisticsConfig().getHoursToSaveCustomerData()) {
                            removed = removeCustomerByTask(id);
                        }
                    }
                }
            }
            // When the link was just removed there is nothing to look up, so customerId stays 0
            // and the task is built without a customer.
            if (!removed) {
                try (Cursor customerTaskCursor = database.query("customers_tasks",
                        LocalDB.CUSTOMER_TASK_COLUMNS,
                        "task_id=?",
                        new String[]{String.valueOf(id)}, null, null, null, null)) {
                    if (customerTaskCursor.moveToFirst()) {
                        customerId = customerTaskCursor.getLong(customerTaskCursor.getColumnIndex("customer_id"));
                    }
                }
            }
        }
        // The id is read again here whatever it was above, so waypoints are still loaded for a
        // task with id 0.
        final List<Waypoint> wayPoints = getWayPoints(cursor.getLong(cursor.getColumnIndex("id")));

        final List<NoteData> notes = new ArrayList<>();
        final List<SharedLocation> sharedLocations = new ArrayList<>();
        // Notes come from waypoints already built by createWaypoint; shared locations need one
        // extra query per waypoint.
        for (final Waypoint waypoint : wayPoints) {
            notes.addAll(waypoint.getNotes());

            final long wayPointId = waypoint.getId();
            final List<SharedLocation> wayPointSharedLocations = new ArrayList<>();
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        try (Cursor sharedLocationCursor = db.query("Shared_Locations",
                                null,
                                "waypoint_id=?",
                                new String[]{String.valueOf(wayPointId)}, null, null, null, null)) {
                            if (sharedLocationCursor.moveToFirst()) {
                                while (!sharedLocationCursor.isAfterLast()) {
                                    // A row that fails is logged and skipped, so the other shared
                                    // locations still load.
                                    try {
                                        final long sharedId = sharedLocationCursor.getLong(sharedLocationCursor.getColumnIndex("id"));
                                        final long sharedCustomerId = sharedLocationCursor.getLong(sharedLocationCursor.getColumnIndex("customer_id"));
                                        final int viewCounter = sharedLocationCursor.getInt(sharedLocationCursor.getColumnIndex("view_counter"));
                                        final boolean sharedSuccessfully = sharedLocationCursor.getInt(sharedLocationCursor.getColumnIndex("shared_successfully")) == 1;

                                        wayPointSharedLocations.add(new SharedLocation(
                                                sharedId,
                                                wayPointId,
                                                sharedCustomerId,
                                                viewCounter,
                                                sharedSuccessfully
                                        ));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BringgLog.nonFatal("note from local", "error loading notes from cursor, waypointId=" + wayPointId, e);
                                    }
                                    sharedLocationCursor.moveToNext();
                                }
                            }
                        }
                    }
                }

                sharedLocations.addAll(wayPointSharedLocations);
            }
        }

        final String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final int status = cursor.getInt(cursor.getColumnIndex("status"));
        final long activeWayPointId = cursor.getInt(cursor.getColumnIndex("active_waypoint_id"));
        final long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));

        final long priority = cursor.getLong(cursor.getColumnIndex("priority"));
        final Customer customer = getCustomerById(customerId);
        final List<InventoryItem> taskInventoryItems;
        SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    // Only rows whose parent_inventory_id equals Long.MIN_VALUE are read here.
                    // Each one's children come from getChildInventories inside
                    // createInventoryItem, and since their parent id is not Long.MIN_VALUE they
                    // are not listed again at the top level.
                    try (Cursor inventoryCursor = db.query("Task_Inventory", LocalDB.TASK_INVENTORY_COLUMNS,
                            "task_id=? AND parent_inventory_id=?",
                            new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("id"))),
                                    String.valueOf(Long.MIN_VALUE)}, null, null, null, null)) {
                        if (inventoryCursor.moveToFirst()) {
                            taskInventoryItems = new ArrayList<>();
                            while (!inventoryCursor.isAfterLast()) {
                                taskInventoryItems.add(createInventoryItem(inventoryCursor));
                                inventoryCursor.moveToNext();
                            }
                        } else {
                            taskInventoryItems = Collections.emptyList();
                        }
                    }
                } else {
                    taskInventoryItems = Collections.emptyList();
                }
            }
        } else {
            taskInventoryItems = Collections.emptyList();
        }

        // BigDecimal.valueOf goes through the double's decimal string, so a stored 12.5 becomes
        // exactly 12.5 rather than the double's full binary expansion.
        final BigDecimal totalPrice = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("total_price")));
        final BigDecimal cash = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("cash")));
        final BigDecimal deliveryPrice = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("delivery_price")));

        // The stored integer is turned into the enum by PaymentMethod.from.
        final PaymentMethod paymentMethod = PaymentMethod.from(cursor.getInt(cursor.getColumnIndex("payment_method")));
        List<Scan> scans = new ArrayList<>();
        db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor scansCursor = db.query("Task_Scans", LocalDB.TASK_SCAN_COLUMNS,
                            "task_id=?",
                            new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("id")))}, null, null, null)) {
                        if (scansCursor.moveToFirst()) {
                            scans = new ArrayList<>();
                            // Column indices are resolved once per cursor, before the loop.
                            final int SCAN_COLUMN_TASK_ID = scansCursor.getColumnIndex("task_id");
                            final int SCAN_COLUMN_WAY_POINT_ID = scansCursor.getColumnIndex("waypoint_id");
                            final int SCAN_COLUMN_INVENTORY_ID = scansCursor.getColumnIndex("inventory_id");
                            final int SCAN_COLUMN_TASK_INVENTORY_ID = scansCursor.getColumnIndex("task_inventory_id");
                            final int SCAN_COLUMN_USER_ID = scansCursor.getColumnIndex("user_id");
                            final int SCAN_COLUMN_SCAN_STRING = scansCursor.getColumnIndex("scan_string");
                            final int SCAN_COLUMN_MANUAL = scansCursor.getColumnIndex("manual");
                            final int SCAN_COLUMN_SCANNED = scansCursor.getColumnIndex("scanned");
                            final int SCAN_COLUMN_TYPE = scansCursor.getColumnIndex("type");
                            final int SCAN_COLUMN_ACTION_ID = scansCursor.getColumnIndex("action_id");

                            while (!scansCursor.isAfterLast()) {
                                final long taskId = scansCursor.getLong(SCAN_COLUMN_TASK_ID);
                                final long waypointId = scansCursor.getLong(SCAN_COLUMN_WAY_POINT_ID);
                                final long inventoryId = scansCursor.getLong(SCAN_COLUMN_INVENTORY_ID);
                                final long taskInventoryId = scansCursor.getLong(SCAN_COLUMN_TASK_INVENTORY_ID);
                                final long scanUserId = scansCursor.getLong(SCAN_COLUMN_USER_ID);
                                final String scanString = scansCursor.getString(SCAN_COLUMN_SCAN_STRING);
                                final boolean manual = scansCursor.getInt(SCAN_COLUMN_MANUAL) == 1;
                                final boolean scanned = scansCursor.getInt(SCAN_COLUMN_SCANNED) == 1;

                                scans.add(new Scan(taskId, waypointId, inventoryId, taskInventoryId, scanUserId, scanString, manual, scanned,
                                        scansCursor.getString(SCAN_COLUMN_TYPE), scansCursor.getLong(SCAN_COLUMN_ACTION_ID)));

                                scansCursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }

        final boolean tipEnabled = cursor.getInt(cursor.getColumnIndex("tip_enabled")) > 0;
        final boolean asap = cursor.getInt(cursor.getColumnIndex("asap")) > 0;
        final String lateReason = cursor.getString(cursor.getColumnIndex("late_reason"));

        final long userId = cursor.getLong(cursor.getColumnIndex("user_id"));

        // A NULL task_type_id stays null instead of reading as 0.
        Integer taskTypeId = cursor.isNull(cursor.getColumnIndex("task_type_id")) ? null : cursor.getInt(cursor.getColumnIndex("task_type_id"));

        final Task task = new Task(
                id,
                externalId,
                title,
                status,
                activeWayPointId,
                startTime,
                priority,
                wayPoints,
                customer,
                taskInventoryItems,
                totalPrice,
                cash,
                deliveryPrice,
                paymentMethod,
                scans,
                tipEnabled,
                asap,
                lateReason,
                userId,
                taskTypeId,
                cursor.getLong(cursor.getColumnIndex("tag_id")),
                cursor.getLong(cursor.getColumnIndex("run_id")),
                cursor.getString(cursor.getColumnIndex("group_uuid")),
                cursor.getLong(cursor.getColumnIndex("task_configuration_id")),
                cursor.getLong(cursor.getColumnIndex("linked_task_id")),
                cursor.getString(cursor.getColumnIndex("last_assigned_time")),
                cursor.getString(cursor.getColumnIndex("actions_json")),
                cursor.getLong(cursor.getColumnIndex("service_plan_id")),
                notes,
                sharedLocations
        );
        // The end time is set after construction from the ended_at column; getTasks uses it when
        // completing a finished task.
        task.setEndTime(cursor.getLong(cursor.getColumnIndex("ended_at")));
        return task;
    }

    /**
     * Builds one InventoryItem from the current row and fills in two things from other queries:
     * its child items, recursively through getChildInventories, and the ids of questions answered
     * for it in DoneQuestions. The item is tagged with the source string "db".
     */
    public InventoryItem createInventoryItem(@NonNull final Cursor cursor) {
        final long inventoryItemId = cursor.getLong(cursor.getColumnIndex("id"));
        final long itemId = cursor.getLong(cursor.getColumnIndex("inventory_id"));
        final String itemName = cursor.getString(cursor.getColumnIndex("name"));
        final int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        final int originalQuantity = cursor.getInt(cursor.getColumnIndex("original_quantity"));
        final int quantityBeforeChange = cursor.getInt(cursor.getColumnIndex("quantity_before_change"));
        final int originalQuantityBeforeChange = cursor.getInt(cursor.getColumnIndex("original_quantity_before_change"));
        final long wayPointId = cursor.getLong(cursor.getColumnIndex("waypoint_id"));
        final long taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
        final long parentInventoryId = cursor.getLong(cursor.getColumnIndex("parent_inventory_id"));
        final String scanString = cursor.getString(cursor.getColumnIndex("scan_string"));
        final boolean pending = cursor.getInt(cursor.getColumnIndex("pending")) == 1;
        final String note = cursor.getString(cursor.getColumnIndex("note"));
        // Each child row runs this method again, so a tree costs one child query per item at every
        // level.
        List<InventoryItem> subInventory = getChildInventories(cursor.getLong(cursor.getColumnIndex("id")));

        // A NULL coc_type stays null rather than 0.
        final Integer cocType = cursor.isNull(cursor.getColumnIndex("coc_type")) ?
                null : cursor.getInt(cursor.getColumnIndex("coc_type"));

        final boolean scanned = cursor.getInt(cursor.getColumnIndex("scanned")) == 1;
        final String assignedScanString = cursor.getString(cursor.getColumnIndex("assigned_scan_string"));

        final int rejectedQuantity = cursor.getInt(cursor.getColumnIndex("rejected_quantity"));
        final long actionsConfigurationId = cursor.getLong(cursor.getColumnIndex("actions_configuration_id"));
        final List<Long> doneQuestionIds = new ArrayList<>();
        final SQLiteDatabase database = this.database;
        if (isDatabaseOpen(database)) {
            synchronized (lock) {
                if (isDatabaseOpen(database)) {
                    try (Cursor dbCursor = database.query("DoneQuestions", LocalDB.DONE_QUESTION_COLUMNS,
                            "task_inventory_id=?", new String[]{String.valueOf(inventoryItemId)}, null, null, null, null)) {
                        if (dbCursor.moveToFirst()) {
                            int questionIdColumn = dbCursor.getColumnIndex("question_id");
                            while (!dbCursor.isAfterLast()) {
                                doneQuestionIds.add(dbCursor.getLong(questionIdColumn));
                                dbCursor.moveToNext();
                            }
                        }
                    }
                }

            }
        }

        return new InventoryItem(inventoryItemId, itemId, itemName, quantity, originalQuantity,
                quantityBeforeChange, originalQuantityBeforeChange, wayPointId, taskId, parentInventoryId, scanString, pending,
                note, subInventory, cocType, scanned, assignedScanString, rejectedQuantity, actionsConfigurationId, doneQuestionIds,
                cursor.getString(cursor.getColumnIndex("external_id")),
                BigDecimal.valueOf(cursor.getFloat(cursor.getColumnIndex("price"))),
                cursor.getString(cursor.getColumnIndex("image")),
                cursor.getFloat(cursor.getColumnIndex("width")),
                cursor.getFloat(cursor.getColumnIndex("height")),
                cursor.getFloat(cursor.getColumnIndex("length")),
                cursor.getString(cursor.getColumnIndex("group_uuid")),
                StringExtensions.nonNull(cursor.getString(cursor.getColumnIndex("sku"))),
                cursor.getFloat(cursor.getColumnIndex("weight")),
                "db");
    }

    /**
     * Builds a Waypoint from the current wayPoints row plus three lookups: its stored JSON from
     * Waypoint_Json, its notes and its done questions. The customer comes from customer_id on this
     * row itself, not from customers_tasks, and taskId is taken from the caller rather than the
     * cursor.
     */
    public Waypoint createWaypoint(@NonNull final Cursor cursor, long taskId) {
        final long id = cursor.getLong(cursor.getColumnIndex("id"));
        final long customerId = cursor.getLong(cursor.getColumnIndex("customer_id"));
        final JsonObject json = getWaypointJson(id);

        final int position = cursor.getInt(cursor.getColumnIndex("position"));
        final double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        final double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String address = cursor.getString(cursor.getColumnIndex("address"));
        final String addressSecondLine = cursor.getString(cursor.getColumnIndex("address_second_line"));

        final int addressType = cursor.getInt(cursor.getColumnIndex("address_type"));
        final String locationName = cursor.getString(cursor.getColumnIndex("location_name"));
        final String scheduled = cursor.getString(cursor.getColumnIndex("scheduled"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final int status = cursor.getInt(cursor.getColumnIndex("status"));
        final String phone = cursor.getString(cursor.getColumnIndex("phone"));

        final Customer customer = getCustomerById(customerId);
        final List<NoteData> notes = new ArrayList<>();
        SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor notesCursor = db.query("Notes", LocalDB.NOTE_COLUMNS,
                            "waypoint_id=?", new String[]{String.valueOf(id)}, null, null, null, null)) {
                        if (notesCursor.moveToFirst()) {
                            while (!notesCursor.isAfterLast()) {
                                try {
                                    // Each note gets the handler's userId; a row that fails to
                                    // parse is logged and skipped.
                                    notes.add(new NoteData(notesCursor, id, userId));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BringgLog.nonFatal("note from local", "error loading notes from cursor, waypointId=" + id, e);
                                }
                                notesCursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }

        final boolean silent = cursor.getInt(cursor.getColumnIndex("silent")) == 1;
        final long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        final long arrivedAt = cursor.getLong(cursor.getColumnIndex("arrived_at"));
        final long endedAt = cursor.getLong(cursor.getColumnIndex("ended_at"));
        final boolean inventoryCommentAdded = cursor.getInt(cursor.getColumnIndex("inventory_comment_added")) == 1;

        final boolean mustApproveInventory = cursor.getInt(cursor.getColumnIndex("must_approve_inventory")) == 1;
        final boolean allowEditInventory = cursor.getInt(cursor.getColumnIndex("allow_edit_inventory")) == 1;
        final Boolean allowEditPayment = cursor.getInt(cursor.getColumnIndex("allow_edit_payment")) == 1;
        final boolean allowEditOriginalQuantity = cursor.getInt(cursor.getColumnIndex("allow_edit_original_quantity")) == 1;
        final boolean findMe = cursor.getInt(cursor.getColumnIndex("find_me")) == 1;
        final boolean isPaid = cursor.getInt(cursor.getColumnIndex("is_paid")) == 1;
        final boolean isTipCollected = cursor.getInt(cursor.getColumnIndex("is_tip_collected")) == 1;
        final String eta = cursor.getString(cursor.getColumnIndex("eta"));

        final int deliveryConfirmationScan = cursor.getInt(cursor.getColumnIndex("delivery_confirmation_scan"));
        final int deliveryConfirmationNote = cursor.getInt(cursor.getColumnIndex("delivery_confirmation_note"));
        final int deliveryConfirmationSignature = cursor.getInt(cursor.getColumnIndex("delivery_confirmation_signature"));
        final int deliveryConfirmationForm = cursor.getInt(cursor.getColumnIndex("delivery_confirmation_form"));
        final int deliveryConfirmationPicture = cursor.getInt(cursor.getColumnIndex("delivery_confirmation_picture"));
        final int deliveryConfirmationCash = cursor.getInt(cursor.getColumnIndex("delivery_confirmation_cash"));

        final String companyName = cursor.getString(cursor.getColumnIndex("company_name"));
        // A NULL pickup_dropoff_option stays null instead of 0.
        final Integer pickupDropoffOption = cursor.isNull(cursor.getColumnIndex("pickup_dropoff_option")) ?
                null : cursor.getInt(cursor.getColumnIndex("pickup_dropoff_option"));
        final String boroughName = cursor.getString(cursor.getColumnIndex("borough"));
        final String city = cursor.getString(cursor.getColumnIndex("city"));
        final String state = cursor.getString(cursor.getColumnIndex("state"));
        final String zipCode = cursor.getString(cursor.getColumnIndex("zip_code"));
        final boolean validPhone = cursor.getInt(cursor.getColumnIndex("valid_phone")) == 1;

        final String district = cursor.getString(cursor.getColumnIndex("district"));
        final String street = cursor.getString(cursor.getColumnIndex("street"));
        final String houseNumber = cursor.getString(cursor.getColumnIndex("house_number"));
        final long hasToLeaveBy = cursor.getLong(cursor.getColumnIndex("has_to_leave_by"));
        final String noEarlierThan = cursor.getString(cursor.getColumnIndex("no_earlier_than"));
        final String noLaterThan = cursor.getString(cursor.getColumnIndex("no_later_than"));
        final String email = cursor.getString(cursor.getColumnIndex("email"));

        final List<DoneQuestion> doneQuestions = new ArrayList<>();
        db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    // All done questions for the waypoint are read, including those tied to an
                    // inventory item, each kept with its task_inventory_id.
                    try (Cursor doneQuestionCursor = db.query("DoneQuestions", LocalDB.DONE_QUESTION_COLUMNS,
                            "waypoint_id=? ", new String[]{String.valueOf(id)}, null, null, null, null)) {
                        if (doneQuestionCursor.moveToFirst()) {
                            int questionIdColumnIndex = doneQuestionCursor.getColumnIndex("question_id");
                            int taskInventoryIdColumnIndex = doneQuestionCursor.getColumnIndex("task_inventory_id");
                            while (!doneQuestionCursor.isAfterLast()) {
                                doneQuestions.add(new DoneQuestion(doneQuestionCursor.getLong(questionIdColumnIndex),
                                        doneQuestionCursor.getLong(taskInventoryIdColumnIndex),
                                        id));
                                doneQuestionCursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }

        // The raw JSON is passed as its string form, or null when no Waypoint_Json row exists for
        // this id.
        return new Waypoint(
                id,
                taskId,
                position,
                lat,
                lng,
                name,
                address,
                addressSecondLine,
                addressType,
                locationName,
                scheduled,
                title,
                customerId,
                status,
                phone,
                customer,
                notes,
                silent,
                startTime,
                arrivedAt,
                endedAt,
                inventoryCommentAdded,
                mustApproveInventory,
                allowEditInventory,
                allowEditPayment,
                allowEditOriginalQuantity,
                findMe,
                isPaid,
                isTipCollected,
                eta,
                deliveryConfirmationScan,
                deliveryConfirmationNote,
                deliveryConfirmationSignature,
                deliveryConfirmationForm,
                deliveryConfirmationPicture,
                deliveryConfirmationCash,
                companyName,
                pickupDropoffOption,
                boroughName,
                city,
                state,
                zipCode,
                validPhone,
                district,
                street,
                houseNumber,
                hasToLeaveBy,
                noEarlierThan,
                noLaterThan,
                email,
                doneQuestions,
                json == null ? null : json.toString());
    }

    /**
     * Builds the waypoints of a task through createWaypoint, in whatever order the query returns
     * them since no ORDER BY is given. A row whose build throws a RuntimeException is logged and
     * skipped, so the rest of the task still loads. The list is empty when there are none or the
     * database is closed.
     */
    @NonNull
    public List<Waypoint> getWayPoints(final long taskId) {
        List<Waypoint> waypoints = new ArrayList<>();
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("wayPoints",
                            LocalDB.WAYPOINT_COLUMNS,
                            "task_id=?",
                            new String[]{String.valueOf(taskId)}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                try {
                                    waypoints.add(createWaypoint(cursor, taskId));
                                } catch (RuntimeException re) {
                                    BringgLog.nonFatal("waypoint from local", "error loading task waypoints from cursor, taskId=" + taskId, re);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }
        return waypoints;
    }

    /**
     * Returns the waypoint ids of all the given tasks. taskIds must not be empty, because
     * makePlaceholders throws for length 0.
     */
    @NonNull
    public List<Long> getWayPointIds(final String[] taskIds) {
        List<Long> wayPointIds = new ArrayList<>();
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("wayPoints",
                            LocalDB.ID_COLUMNS,
                            "task_id IN (" + makePlaceholders(taskIds.length) + ")",
                            taskIds, null, null, null)) {

                        if (cursor.moveToFirst()) {
                            final int COLUMN_ID = cursor.getColumnIndex("id");
                            while (!cursor.isAfterLast()) {
                                wayPointIds.add(cursor.getLong(COLUMN_ID));
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }
        return wayPointIds;
    }

    /**
     * Inserts or replaces the shift row.
     */
    @Override
    public void updateShift(@NonNull final Shift shift) {
        try {
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.insertWithOnConflict("Shifts", null, shift.serializeToDB(),
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "updateShift: ", e);
        }
    }

    /**
     * Builds a Shift from id, start_time, ended_at and total_tasks; null when the id is absent or
     * the database is closed.
     */
    @Override
    @Nullable
    public Shift getShiftById(final long id) {
        Shift shift = null;
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Shifts",
                            LocalDB.SHIFT_COLUMNS,
                            "id=?",
                            new String[]{String.valueOf(id)},
                            null,
                            null,
                            null, null)) {
                        if (cursor.moveToFirst()) {
                            shift = new Shift(
                                    cursor.getLong(cursor.getColumnIndex("id")),
                                    cursor.getLong(cursor.getColumnIndex("start_time")),
                                    cursor.getLong(cursor.getColumnIndex("ended_at")),
                                    cursor.getInt(cursor.getColumnIndex("total_tasks"))
                            );
                        }
                    }
                }
            }
        }
        return shift;
    }

    /**
     * Each row becomes an AdminMessage through its cursor constructor; the result is empty when
     * the database is closed.
     */
    @Override
    @NonNull
    public Collection<AdminMessage> getMessages() {
        Collection<AdminMessage> messages = new LinkedList<>();
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Messages",
                            LocalDB.MESSAGE_COLUMNS, null, null, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                messages.add(new AdminMessage(cursor));
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }
        return messages;
    }

    @Override
    public void addMessage(@NonNull final AdminMessage adminMessage) {
        try {
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.insertWithOnConflict("Messages", null, adminMessage.serializeToDB(),
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "addMessage: ", e);
        }
    }

    @Override
    public void removeMessageById(final long id) {
        try {
            final SQLiteDatabase db = this.database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Messages", "id=" + id, null);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "removeMessageById: ", e);
        }
    }

    /**
     * Plain insert with no conflict policy. taskHadAlert only checks that a matching row exists,
     * so extra rows for the same task and type do not change its answer. Alerts are deleted with
     * their task by removeOrCompleteTask and removeTasks.
     */
    @Override
    public void addTaskAlert(long orderId, int alertType, long time) {
        try {
            final SQLiteDatabase db = this.database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues values = new ContentValues();
                        values.put("task_id", orderId);
                        values.put("type", alertType);
                        values.put("time", time);
                        db.insert("Order_Alerts", null, values);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "addTaskAlert: ", e);
        }
    }

    /**
     * True when an alert of alertType exists for the task; false when none does or the database is
     * closed.
     */
    @Override
    public boolean taskHadAlert(long orderId, int alertType) {
        final SQLiteDatabase db = this.database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Order_Alerts",
                            LocalDB.ORDER_ALERT_COLUMNS, "task_id" + "=" + orderId
                                    + " AND " + "type" + "=" + alertType, null, null, null, null)) {
                        return cursor.moveToFirst();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the four fields without an id; shared_successfully is stored as 1 or 0, matching the
     * == 1 test used when createTask reads it back.
     */
    @Override
    public void addSharedLocation(SharedLocation sharedLocation) {
        try {
            final SQLiteDatabase db = this.database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues values = new ContentValues();
                        values.put("waypoint_id", sharedLocation.getWayPointId());
                        values.put("customer_id", sharedLocation.getCustomerId());
                        values.put("view_counter", sharedLocation.getViewCounter());
                        values.put("shared_successfully", sharedLocation.isSharedSuccessfully() ? 1 : 0);
                        db.insertWithOnConflict("Shared_Locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "addSharedLocation: ", e);
        }
    }

    /**
     * Closes the open handle and then the helper, both under lock, so no locked method is in the
     * middle of a statement. Both fields end up null, and since initializeSQLCipher needs the
     * helper, this handler cannot be reopened afterwards. A second call does nothing, finding both
     * null.
     */
    public void closeDatabase() {
        synchronized (lock) {
            if (isDatabaseOpen(database)) {
                database.close();
                database = null;
            }
            if (db != null) {
                db.close();
                db = null;
            }
        }
    }

    @Override
    public void clearStorage() {
        disposable.clearStorage();
    }

    /**
     * Drops the link between taskId and its customer, and the customer row too when that link was
     * the customer's last. For a customer linked to tasks 10 and 11, removing 10 counts 2 links
     * and deletes only the link; removing 11 later counts 1 and deletes the Customers row as well.
     * Returns true when a link existed, false when none did, the database was closed or an
     * SQLiteException occurred.
     */
    public boolean removeCustomerByTask(long taskId) {
        final SQLiteDatabase db = this.database;
        if (isDatabaseOpen(db)){
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        try (Cursor cursor = db.query("customers_tasks",
                                LocalDB.CUSTOMER_TASK_COLUMNS,
                                "task_id" + "=" + taskId,
                                null,
                                null,
                                null,
                                null,
                                null
                        )) {
                            if (cursor != null && cursor.moveToFirst()) {
                                long customerId = cursor.getLong(cursor.getColumnIndex("customer_id"));
                                int customerTaskCount = 0;
                                // Counted before the delete, so a count of 1 means this task was
                                // the customer's only one.
                                try (Cursor customerTasks = db.rawQuery("SELECT COUNT(*) FROM " + "customers_tasks"
                                        + " WHERE " + "customer_id" + "=" + customerId, null)) {
                                    if (customerTasks.moveToFirst()) {
                                        customerTaskCount = customerTasks.getInt(0);
                                    }
                                }

                                db.delete("customers_tasks", "task_id" + "=" + taskId, null);
                                if (customerTaskCount == 1){
                                    db.delete("Customers", "id" + "=" + customerId, null);
                                }
                                return true;
                            }
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeCustomer: ", e);
            }
        }
        return false;
    }

    /**
     * An id of 0 means no customer and returns null without a query; otherwise returns the
     * matching Customers row, or null when there is none.
     */
    @Override
    @Nullable
    public Customer getCustomerById(long customerId) {
        Customer customer = null;
        final SQLiteDatabase db = database;
        if (customerId != 0 && isDatabaseOpen(db)){
            try (Cursor cursor = db.query("Customers",
                    LocalDB.CUSTOMER_COLUMNS,
                    "id=?",
                    new String[]{String.valueOf(customerId)},
                    null,
                    null,
                    null,
                    null)) {
                if (cursor.moveToFirst()) {
                    customer = new Customer(cursor);
                }
            }
        }
        return customer;
    }

    /**
     * Rejects id 0 with a log line; otherwise inserts or replaces the customer row from
     * customer.serializeToDB.
     */
    @Override
    public void addCustomer(@NonNull final Customer customer) {
        if (customer.getId() == 0) {
            Log.e("LocalDBHandler", "failed to add customer");
            return;
        }
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)){
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues contentValues = new ContentValues();
                        customer.serializeToDB(contentValues);
                        db.insertWithOnConflict("Customers", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addCustomer: ", e);
            }
        }
    }

    /**
     * Links a task to its customer and stores the customer. A null customer, customer id 0 or task
     * id 0 only logs and returns. The link insert uses CONFLICT_IGNORE, so a link that clashes on
     * a constraint is kept without error, while the customer row itself is replaced through
     * addCustomer.
     */
    public void addCustomerByTask(@Nullable final SQLiteDatabase db, final @Nullable Customer customer, final long taskId) {
        if (customer == null || customer.getId() == 0 || taskId == 0) {
            Log.e("LocalDBHandler", "no customer for task " + taskId);
            return;
        }
        if (db != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("customer_id", customer.getId());
                cv.put("task_id", taskId);
                db.insertWithOnConflict("customers_tasks", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                addCustomer(customer);
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addCustomerByTask: ", e);
            }
        }
    }

    /**
     * Open means deposited_at is NULL or an empty string. getDoneDeposits uses the exact
     * complement, so each deposit row falls into exactly one of the two lists.
     */
    @NonNull
    @Override
    public List<Deposit> getOpenDeposits() {
        return getDepositsWhere("deposited_at IS NULL OR deposited_at = ''");
    }

    @NonNull
    @Override
    public List<Deposit> getDoneDeposits() {
        return getDepositsWhere("deposited_at IS NOT NULL AND deposited_at <> ''");
    }

    /**
     * A null clause selects every row.
     */
    @NonNull
    @Override
    public List<Deposit> getAllDeposits() {
        return getDepositsWhere(null);
    }

    @Override
    public void addDeposits(List<Deposit> deposits) {
        try {
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        for (Deposit model : deposits) {
                            ContentValues cv = new ContentValues();
                            cv.put("id", model.getId());
                            cv.put("external_id", model.getParaphrasedExternalId());
                            cv.put("uuid", model.getUuid());
                            // Rounded to two places with HALF_UP before being stored as a double:
                            // 12.345 becomes 12.35 and 12.344 becomes 12.34.
                            cv.put("amount", model.getAmount().setScale(2, RoundingMode.HALF_UP).doubleValue());
                            cv.put("deposited_at", model.getDepositedAt());
                            db.insertWithOnConflict("Deposits", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "addDeposits: ", e);
        }
    }

    /**
     * Sets deposited_at and amount for the deposit with id. A null depositedAt makes the deposit
     * count as open again for getOpenDeposits and clearOpenDeposits.
     */
    @Override
    public void updateDeposit(final long id, final float amount, @Nullable final String depositedAt) {
        try {
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = new ContentValues();
                        cv.put("deposited_at", depositedAt);
                        cv.put("amount", amount);
                        db.update("Deposits", cv, "id=?", new String[]{String.valueOf(id)});
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "updateDeposit: ", e);
        }
    }

    /**
     * Uses the same condition as getOpenDeposits, so it deletes exactly the rows that method
     * returns.
     */
    @Override
    public void clearOpenDeposits() {
        try {
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Deposits", "deposited_at IS NULL OR deposited_at = ''", null);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "clearOpenDeposits: ", e);
        }
    }

    /**
     * Uses the same condition as getDoneDeposits, so it deletes exactly the rows that method
     * returns.
     */
    @Override
    public void clearDoneDeposits() {
        try {
            final SQLiteDatabase db = database;
            if (isDatabaseOpen(db)) {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Deposits", "deposited_at IS NOT NULL AND deposited_at <> ''", null);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("LocalDBHandler", "clearDoneDeposits: ", e);
        }
    }

    /**
     * Shared reader for the three deposit queries. clause is used as the WHERE text with no bound
     * arguments, and null returns every deposit. Amounts come back through BigDecimal.valueOf on
     * the stored double.
     */
    @NonNull
    public final List<Deposit> getDepositsWhere(@Nullable String clause) {
        List<Deposit> wayPoints = new ArrayList<>();
        final SQLiteDatabase db = database;

        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Deposits", LocalDB.DEPOSIT_COLUMNS,
                            clause,
                            null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            final int idIndex = cursor.getColumnIndex("id");
                            final int uuidIndex = cursor.getColumnIndex("uuid");
                            final int externalIdIndex = cursor.getColumnIndex("external_id");
                            final int slipImageIndex = cursor.getColumnIndex("slip_image");
                            final int depositedAtIndex = cursor.getColumnIndex("deposited_at");
                            final int amount = cursor.getColumnIndex("amount");

                            while (!cursor.isAfterLast()) {
                                wayPoints.add(new Deposit(
                                        cursor.getLong(idIndex),
                                        cursor.getString(uuidIndex),
                                        cursor.getString(externalIdIndex),
                                        cursor.getString(slipImageIndex),
                                        cursor.getString(depositedAtIndex),
                                        BigDecimal.valueOf(cursor.getDouble(amount))
                                ));
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }

        return wayPoints;
    }

    /**
     * Tasks with status 4 and a positive cash value, each fully rebuilt with createTask, which
     * takes the lock again on this thread; the reentrant monitor allows that.
     */
    @Override
    @NonNull
    public List<Task> getTasksAvailableForDeposit() {
        List<Task> tasks = new ArrayList<>();
        SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor tasksCursor = db.query("Tasks",
                            LocalDB.TASK_COLUMNS,
                            "status=4 AND cash IS NOT NULL AND cash > 0",
                            null,
                            null,
                            null,
                            null)) {
                        if (tasksCursor.moveToFirst()) {
                            while (!tasksCursor.isAfterLast()) {
                                tasks.add(createTask(tasksCursor));
                                tasksCursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }
        return tasks;
    }

    /**
     * Tasks whose status is neither 4 nor 7 and whose cash value is positive, each rebuilt with
     * createTask.
     */
    @Override
    @NonNull
    public List<Task> getTasksWithPendingCash() {
        List<Task> tasks = new ArrayList<>();
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor tasksCursor = db.query(
                            "Tasks",
                            LocalDB.TASK_COLUMNS,
                            "status <> 4 AND status <> 7 AND cash IS NOT NULL AND cash > 0",
                            null,
                            null,
                            null,
                            null)) {
                        if (tasksCursor.moveToFirst()) {
                            while (!tasksCursor.isAfterLast()) {
                                tasks.add(createTask(tasksCursor));
                                tasksCursor.moveToNext();
                            }
                        }
                    }
                }
            }
        }
        return tasks;
    }

    /**
     * Builds an IN clause with the values written inline. Arrays.toString gives "[5, 9]" for ids 5
     * and 9, and swapping the brackets yields "id IN (5, 9)". The values are longs, so no quoting
     * is needed.
     */
    @NonNull
    public final String appendInClause(@NonNull String columnName, @NonNull Collection<Long> listOfValues) {
        String[] values = new String[listOfValues.size()];
        int index = 0;
        for (Long value : listOfValues) {
            values[index++] = String.valueOf(value);
        }
        return columnName + " IN " + Arrays.toString(values).replace("[", "(").replace("]", ")");
    }

    /**
     * Reads runs whose id is in idList, in the order the cursor returns them, with no ORDER BY.
     * Any exception, including a row that fails to parse, is logged and ends the read, and the
     * runs built so far are returned.
     */
    @NonNull
    @Override
    public Collection<Run> getRunsByIds(@NonNull Collection<Long> idList) {
        final SQLiteDatabase db = database;
        LinkedList<Run> sortedList = new LinkedList<>();
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Runs",
                            RunDbInfo.INSTANCE.getRunsTableColumnsKeys(),
                            appendInClause("id", idList),
                            null,
                            null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                Run parsedRun = new Run(cursor);
                                sortedList.add(parsedRun);
                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        BringgLog.error("LocalDBHandler", "error getting runs from db " +
                                ",stack=" + Utils.stackTraceToString(e));
                    }
                }
            }
        }
        return sortedList;
    }

    /**
     * Inserts or replaces each run separately; a failing run is logged and the loop moves on. No
     * transaction spans the loop, so each row is committed by itself.
     */
    @Override
    public void saveRuns(@NonNull Collection<Run> updatedRunList) {
        final SQLiteDatabase db = database;
        if (this.isDatabaseOpen(db)) {
            synchronized (lock) {
                if (this.isDatabaseOpen(db)) {
                    Iterator<Run> updatedRunListIterator = updatedRunList.iterator();

                    while (updatedRunListIterator.hasNext()) {
                        Run run = updatedRunListIterator.next();

                        try {
                            db.insertWithOnConflict("Runs", null, run.serializeToDB(), SQLiteDatabase.CONFLICT_REPLACE);
                        } catch (Exception e) {
                            BringgLog.error("LocalDBHandler", "error saving runs to db " +
                                    ",stack=" + Utils.stackTraceToString(e));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every run row; any exception is logged.
     */
    @Override
    public void clearRuns() {
        final SQLiteDatabase db = this.database;
        if (this.isDatabaseOpen(db)) {
            synchronized (lock) {
                if (this.isDatabaseOpen(db)) {
                    try {
                        db.delete("Runs", null, null);
                    } catch (Exception e) {
                        BringgLog.error("LocalDBHandler", "error clearing runs from db " +
                                ",stack=" + Utils.stackTraceToString(e));
                    }
                }
            }
        }
    }

    /**
     * Delegates to WifiScanDBInfo while holding lock; returns null when the database is closed.
     */
    @Override
    @Nullable
    public List<WifiNetworkScanHistory> getScanHistoryByPlaceId(@NonNull String placeId) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                return (!isDatabaseOpen(db)) ? null :
                        WifiScanDBInfo.INSTANCE.getScanHistoryByPlaceId(db, placeId);
            }
        }
        return null;
    }

    /**
     * Delegates the write to WifiScanDBInfo under lock; nothing happens when the database is
     * closed.
     */
    @Override
    public void insertOrReplaceScanHistory(@NonNull WifiNetworkScanHistory scanHistory) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    WifiScanDBInfo.INSTANCE.insertOrReplaceScanHistory(db, scanHistory);
                }
            }
        }
    }

    /**
     * Reads the raw task JSON stored by saveTaskJson or updateTaskExtras; null when none is
     * stored.
     */
    @Nullable
    @Override
    public JsonObject getTaskJson(long taskId) {
        return getJsonObject("Task_Json", taskId);
    }

    @Nullable
    @Override
    public JsonObject getWaypointJson(long waypointId) {
        return getJsonObject("Waypoint_Json", waypointId);
    }

    @Nullable
    @Override
    public JsonObject getInventoryJson(long id) {
        return getJsonObject("Inventory_Json", id);
    }

    /**
     * Looks up json_text for id in one of the JSON tables and parses it with
     * GsonUtil.fromStringOrNew. Returns null when there is no row or the database is closed. table
     * is put into the query as text, so it must be one of this class's own table names.
     */
    @Nullable
    public JsonObject getJsonObject(@NonNull final String table, long id) {
        JsonObject json = null;
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query(table, null, "id = ?",
                            new String[]{String.valueOf(id)}, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            json = GsonUtil.fromStringOrNew(cursor.getString(cursor.getColumnIndex("json_text")));
                        }
                    }
                }
            }
        }
        return json;
    }

    /**
     * Returns the break with this id, or null when there is none or the database is closed.
     */
    @Override
    public Break getBreakById(long id) {
        Break breakById = null;
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (LocalDBHandler.lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Breaks", LocalDB.RUN_COLUMNS, "id=" + id, null, null, null, null)) {
                        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                            breakById = createBreak(cursor);
                        }
                    }
                }
            }
        }
        return breakById;
    }

    /**
     * Reads the row under the cursor into a Break without moving the cursor.
     */
    @NonNull
    public Break createBreak(@NonNull Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex("id"));
        final long runId = cursor.getLong(cursor.getColumnIndex("run_id"));
        final int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        final String estimatedStartTime = cursor.getString(cursor.getColumnIndex("estimated_start_time"));
        final String estimatedEndTime = cursor.getString(cursor.getColumnIndex("estimated_end_time"));
        final String actualStartTime = cursor.getString(cursor.getColumnIndex("actual_start_time"));
        final String actualEndTime = cursor.getString(cursor.getColumnIndex("actual_end_time"));
        final Double startLat = cursor.getDouble(cursor.getColumnIndex("start_lat"));
        final Double startLng = cursor.getDouble(cursor.getColumnIndex("start_lng"));
        final Double endLat = cursor.getDouble(cursor.getColumnIndex("end_lat"));
        final Double endLng = cursor.getDouble(cursor.getColumnIndex("end_lng"));

        return new Break(
                id,
                runId,
                priority,
                estimatedStartTime,
                estimatedEndTime,
                actualStartTime,
                actualEndTime,
                startLat,
                startLng,
                endLat,
                endLng
        );
    }

    /**
     * Inserts or replaces one break.
     */
    @Override
    public void addBreak(@NonNull final Break breakModel) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = breakModel.serializeToDB();
                        db.insertWithOnConflict("Breaks", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        BringgLog.error("add break", "db is null");
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "addBreak: ", e);
            }
        }
    }

    /**
     * Rewrites the break with the same id; nothing is inserted when no such row exists.
     */
    @Override
    public void updateBreak(@NonNull Break breakModel) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        ContentValues cv = breakModel.serializeToDB();
                        db.updateWithOnConflict("Breaks", cv, "id=" + breakModel.getId(),
                                null, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "updateBreak: ", e);
            }
        }
    }

    /**
     * Returns the breaks that have not ended. Each ended break found is deleted through
     * removeBreak during the scan, so reading also prunes the table; a row that fails with
     * SQLiteException is logged and skipped.
     */
    @NonNull
    @Override
    public Collection<Break> getBreaks() {
        List<Break> breaks = new ArrayList<>();
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (LocalDBHandler.lock) {
                if (isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("Breaks", LocalDB.RUN_COLUMNS, null, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                try {
                                    Break breakModel = createBreak(cursor);
                                    if (breakModel.getHasEnded()) {
                                        removeBreak(breakModel.getId());
                                    } else {
                                        breaks.add(breakModel);
                                    }
                                } catch (SQLiteException e) {
                                    final String errorMessage = e.getMessage() != null ? e.getMessage() : "unknown";
                                    BringgLog.error("get breaks from db", errorMessage);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    BringgLog.error("get breaks from db", "db is null");
                }
            }
        }
        return breaks;
    }

    @Override
    public void removeBreak(long id) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Breaks", "id=" + id, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "removeBreak: ", e);
            }
        }
    }

    @Override
    public void clearBreaks() {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.delete("Breaks", null, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "clearBreaks: ", e);
            }
        }
    }

    /**
     * Inserts or replaces the row from doneQuestion.toContentValues; a closed database writes
     * nothing.
     */
    @Override
    public void markQuestionAsDone(@NonNull DoneQuestion doneQuestion) {
        final SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (isDatabaseOpen(db)) {
                        db.insertWithOnConflict("DoneQuestions", null,
                                doneQuestion.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        BringgLog.error("markQuestionAsDone", "db is null");
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "markQuestionAsDone: ", e);
            }
        }
    }

    /**
     * Builds every floating inventory row into an item; an exception ends the read early and the
     * items read so far are returned.
     */
    @NonNull
    @Override
    public Collection<FloatingInventoryItem> getFloatingInventory() {
        List<FloatingInventoryItem> floatingInventoryItems = new LinkedList<>();
        SQLiteDatabase db = this.database;
        if (this.isDatabaseOpen(db)) {
            synchronized (lock) {
                if (this.isDatabaseOpen(db)) {
                    try (Cursor cursor = db.query("FloatingInventory", FloatingInventoryDbInfo.INSTANCE.getTableColumnsKeys(),
                            null, null, null, null, null)) {
                        if ((cursor != null) && (cursor.moveToFirst())) {
                            while (!cursor.isAfterLast()){
                                FloatingInventoryItem parsedFloatingInventoryItem =
                                        new FloatingInventoryItem(cursor);
                                floatingInventoryItems.add(parsedFloatingInventoryItem);
                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        BringgLog.error("LocalDBHandler", "error getting floating inventory list from db " +
                                ",stack=" + Utils.stackTraceToString(e));
                    }
                }
            }
        }
        return floatingInventoryItems;
    }

    /**
     * Writes the items in one transaction. A failing item is logged and skipped, and the
     * transaction is still marked successful, so the other items are committed.
     */
    @Override
    public void saveFloatingInventory(@NonNull final Collection<? extends FloatingInventory> floatingInventory) {
        SQLiteDatabase db = this.database;
        if (this.isDatabaseOpen(db)) {
            synchronized (lock) {
                if (this.isDatabaseOpen(db)) {
                    db.beginTransaction();
                    Iterator<? extends FloatingInventory> it = floatingInventory.iterator();
                    while (it.hasNext()) {
                        FloatingInventory floatingInventoryItem = it.next();
                        try {
                            db.insertWithOnConflict("FloatingInventory", null,
                                    FloatingInventoryItem.Companion.serializeToDB(floatingInventoryItem),
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        } catch (Exception e) {
                            BringgLog.error("LocalDBHandler", "error saving floating inventory to db " +
                                    ",stack=" + Utils.stackTraceToString(e));
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes the floating inventory row with this id, binding the id as an argument.
     */
    @Override
    public void removeFloatingInventory(final long id) {
        SQLiteDatabase db = this.database;
        if (this.isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (this.isDatabaseOpen(db)) {
                        db.delete("FloatingInventory", "id= ?",
                                new String[]{String.valueOf(id)});
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "error removing floating inventory, id=" + id, e);
            }
        }
    }

    /**
     * Deletes every floating inventory row.
     */
    @Override
    public void clearFloatingInventory() {
        SQLiteDatabase db = this.database;
        if (this.isDatabaseOpen(db)) {
            try {
                synchronized (lock) {
                    if (this.isDatabaseOpen(db)) {
                        db.delete("FloatingInventory", null, null);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("LocalDBHandler", "error clearing floating inventory", e);
            }
        }
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    @Override
    public void setDbJsonListener(@Nullable final DbJsonListener jsonListener) {
        this.jsonListener = jsonListener;
    }

    /**
     * Patches stored JSON with fresh extras from a task payload: the task's own "extras" object
     * first, then the extras of each waypoint and each inventory item, found by id. Objects with
     * no stored JSON are skipped, and the parsed rows are not touched.
     */
    public void updateExtras(final long taskId, @NonNull final JSONObject json) {
        final JSONObject taskExtras = json.optJSONObject("extras");
        if (taskExtras != null) {
            updateTaskExtras(taskId,  taskExtras);
        }

        final Map<Long, JSONObject> pointExtras = parseExtras(json.optJSONArray("way_points"));
        updateExtras("Waypoint_Json", pointExtras);

        final Map<Long, JSONObject> inventoryExtras = parseExtras(json.optJSONArray("task_inventories"));
        updateExtras("Inventory_Json", inventoryExtras);
    }

    /**
     * Maps object id to its "extras" object. Entries that are not objects, have no id (read as
     * -1), have an id of 0 or below, or lack an extras object are left out. For
     * [{"id":7,"extras":{}},{"id":0,"extras":{}},{"extras":{}}] the result maps only 7.
     */
    @NonNull
    public final Map<Long, JSONObject> parseExtras(@Nullable final JSONArray array) {
        // The empty case returns Collections.emptyMap, which cannot be modified, so callers must
        // only read the result.
        if (array == null || array.length() == 0) {
            return Collections.emptyMap();
        }
        final HashMap<Long, JSONObject> map = new HashMap<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            long id = json.optLong("id", -1);
            final JSONObject extras = json.optJSONObject("extras");
            if (id > 0 && extras != null) {
                map.put(id, extras);
            }
        }
        return map;
    }

    /**
     * For each id, reads the stored JSON, replaces its "extras" and saves it back. The first
     * failure stops the loop, so later entries stay unpatched, and which entries those are depends
     * on the map's iteration order.
     */
    public void updateExtras(@NonNull final String table, @NonNull final Map<Long, JSONObject> map) {
        if (map.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database;
        if (isDatabaseOpen(db)) {
            synchronized (lock) {
                if (isDatabaseOpen(db)) {
                    for (final Map.Entry<Long, JSONObject> entry : map.entrySet()) {
                        // getJsonObject and saveJsonObject take the lock again on this thread,
                        // which the reentrant monitor permits.
                        final JsonObject objectJson = getJsonObject(table, entry.getKey());
                        final JSONObject jsonObject = JSONObjectExtensions.toJSONObject(objectJson);
                        if (jsonObject != null) {
                            try {
                                jsonObject.put("extras", entry.getValue());
                                saveJsonObject(db, table, jsonObject);
                            } catch (Throwable e) {
                                BringgLog.error("LocalDBHandler", "update extras - error saving json, " +
                                        "objectJson=" + objectJson + ", editedJson=" + jsonObject + " extras=" + entry.getValue());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
