/*
 * Acts as one facade over a local encrypted database for many storage interfaces: tasks and
 * waypoints, shifts, breaks, deposits, customers, admin messages, users, runs, Wi-Fi scan history,
 * floating inventory and raw task JSON. Nearly every method logs its own name and forwards to the
 * LocalDBHandler held in localDBHandler. When no handler exists yet, it returns false, null or an
 * empty collection instead. Within this class the handler is created only by initDB, which also
 * moves log storage onto an encrypted Room database keyed with the same password hash.
 * clearStorage and clearStorageWithoutLogs close the handler and delete the database file, and
 * getUser calls clearStorage when a read throws.
 */
package evlaria.storage.content;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.content.announcements.AdminMessage;
import evlaria.content.infrastracture.TasksPersistentStorage;
import evlaria.db.FloatingInventoryStorage;
import evlaria.db.RunStorage;
import evlaria.location.wifi.db.WifiScanStorage;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.logging.db.LogHybridStorage;
import evlaria.logging.db.LogRoomDB;
import evlaria.logging.db.LogStorage;
import evlaria.logging.db.LogStorageProvider;
import evlaria.models.Break;
import evlaria.models.Customer;
import evlaria.models.Deposit;
import evlaria.models.DoneQuestion;
import evlaria.models.FloatingInventory;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.SharedLocation;
import evlaria.models.User;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.WifiNetworkScanHistory;
import evlaria.models.inventory.FloatingInventoryItem;
import evlaria.models.runs.Run;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskJsonProvider;
import evlaria.shift.Shift;
import evlaria.shift.ShiftStorage;
import evlaria.storage.db.BreaksPersistentStorage;
import evlaria.storage.db.CustomerStorage;
import evlaria.storage.db.DbJsonListener;
import evlaria.storage.db.DepositStorage;
import evlaria.storage.db.LocalDBHandler;
import evlaria.storage.db.MessageStorage;
import evlaria.storage.db.SecuredStorage;
import evlaria.storage.db.StorageDisposable;
import evlaria.storage.db.TasksStorage;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Implements fourteen storage interfaces at once, so one instance can be handed to every component
 * that needs any of them. All of them share the single handler and database file.
 */
public class SdkDbStorage implements TasksPersistentStorage, TasksStorage, ShiftStorage,
        DepositStorage, CustomerStorage, MessageStorage, SecuredStorage, StorageDisposable, RunStorage,
        WifiScanStorage, LogStorageProvider, TaskJsonProvider, BreaksPersistentStorage, FloatingInventoryStorage {

    /**
     * Tag used by the forwarding methods. Init and clear steps log under LogTag.DATA_BASE instead.
     */
    private static final String TAG = "SdkDbStorage";
    /**
     * Name of the database file. isDbExist resolves it with getDatabasePath, and
     * clearStorageWithoutLogs removes it with deleteDatabase, so both must use this same value.
     */
    private static final String DB_NAME = "bringg_db";
    @NonNull
    public final Context context;
    @NonNull
    public final KeyValueStorage keyValueStorage;

    /**
     * Stays null until initDB runs. Every forwarder tests it through getDataBase() before use and
     * falls back to a default when it is null. The field is public and mutable.
     */
    @Nullable
    public LocalDBHandler localDBHandler = null;
    /**
     * Starts as a LogHybridStorage with no database attached. initDB switches it to a LogRoomDB
     * once the main database opens. clearStorage deletes it.
     */
    @NonNull
    public LogHybridStorage logStorage;

    /**
     * Only stores the dependencies and builds the hybrid log store. No database is opened until
     * initDB is called.
     */
    public SdkDbStorage(@NonNull Context context, @NonNull KeyValueStorage keyValueStorage) {
        this.context = context;
        this.keyValueStorage = keyValueStorage;
        logStorage = new LogHybridStorage();
    }

    /**
     * Logs each time it finds no handler. Forwarders call it once to test and again to use the
     * result, but on the null path only the test runs, so a forwarder made before initDB writes
     * exactly one extra info line.
     */
    @Nullable
    public final LocalDBHandler getDataBase() {
        if (localDBHandler == null) {
            BringgLog.info(TAG, "getDataBase() = NULL");
        }
        return localDBHandler;
    }

    /**
     * Builds a new handler for this user and opens it with the password hash. Only after that
     * succeeds is log storage moved to the encrypted log database. Returns true on success and
     * false when initializeSQLCipher reports failure.
     */
    public boolean initDB(@NonNull ConfigProvider configurationProvider, long userId, @NonNull String passwordHash) {
        // The hash is masked through Utils.getStringHiddenStringValue before logging, both here
        // and in the success line below.
        BringgLog.info(LogTag.DATA_BASE, "initializing db, userId=" + userId + ", passwordHash=" + Utils.getStringHiddenStringValue(passwordHash));
        // The field is assigned before the cipher is initialized. It still holds this handler when
        // the method returns false.
        localDBHandler = new LocalDBHandler(context, this, keyValueStorage, configurationProvider, userId);
        if (localDBHandler.initializeSQLCipher(passwordHash)) {
            // The log database is keyed with the bytes of the same password hash, converted by
            // SQLCipher's SQLiteDatabase.getBytes from its char array. Both stores therefore
            // unlock with one secret.
            LogRoomDB logDb = new LogRoomDB(context, SQLiteDatabase.getBytes(passwordHash.toCharArray()));
            // Runs only when the main database opened, so a failed init leaves the log store as it
            // was.
            logStorage.switchTo(logDb);
            BringgLog.info(LogTag.DATA_BASE, "db initialized, userId=" + userId + ", passwordHash=" + Utils.getStringHiddenStringValue(passwordHash));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void updateShift(@NonNull Shift shift) {
        BringgLog.info(TAG, "updateShift");

        if (getDataBase() != null) getDataBase().updateShift(shift);
    }

    @Override
    @Nullable
    public Shift getShiftById(long shiftId) {
        BringgLog.info(TAG, "getShiftById");

        // Returns null both when no database exists and when the handler finds no shift with that
        // id.
        if (getDataBase() != null) return getDataBase().getShiftById(shiftId);
        return null;
    }

    @Override
    public boolean startTask(long taskId, long currentActiveWaypointId, long startTime) {
        BringgLog.info(TAG, "startTask");

        // False covers both "no database" and whatever failure the handler reports, so callers
        // cannot tell the two apart.
        if (getDataBase() != null) return getDataBase().startTask(taskId, currentActiveWaypointId, startTime);
        return false;
    }

    @Override
    public boolean checkInTask(long taskId, long waypointId, long currentActiveWaypointId, long checkinTime) {
        BringgLog.info(TAG, "checkInTask");

        if (getDataBase() != null)
            return getDataBase().checkInTask(taskId, waypointId, currentActiveWaypointId, checkinTime);
        return false;
    }

    @Override
    public boolean cancelTask(long taskId) {
        BringgLog.info(TAG, "cancelTask");

        if (getDataBase() != null) return getDataBase().cancelTask(taskId);
        return false;
    }

    @Override
    public void setWayPointDone(long taskId, long waypointId) {
        BringgLog.info(TAG, "setWayPointDone");

        if (getDataBase() != null) getDataBase().setWayPointDone(taskId, waypointId);
    }

    @Override
    public boolean updateWayPointStatus(long taskId, long waypointId, int status, long actionTime, boolean setAsCurrent) {
        BringgLog.info(TAG, "updateWayPointStatus");

        if (getDataBase() != null)
            return getDataBase().updateWayPointStatus(taskId, waypointId, status, actionTime, setAsCurrent);
        return false;
    }

    @Override
    public void updateWayPoint(@NonNull WayPointUpdatedDataFromApp wayPoint) {
        BringgLog.info(TAG, "updateWayPoint");

        if (getDataBase() != null) getDataBase().updateWayPoint(wayPoint);
    }

    @Override
    public boolean updateTaskStatus(long taskId, int status) {
        BringgLog.info(TAG, "updateTaskStatus");
        // Same pattern: false without a database, otherwise the handler's own result.
        if (getDataBase() != null) return getDataBase().updateTaskStatus(taskId, status);
        return false;
    }

    @Override
    public boolean isDone(long taskId) {
        BringgLog.info(TAG, "isDone");
        if (getDataBase() != null) return getDataBase().isDone(taskId);
        return false;
    }

    @Override
    public void addScan(@NonNull Scan scan) {
        BringgLog.info(TAG, "addScan, scan=" + scan);

        if (getDataBase() != null) getDataBase().addScan(scan);
    }

    @Override
    public void addTask(@NonNull Task task, @Nullable JSONObject taskJson) {
        BringgLog.info(TAG, "addTask, task=" + task);

        if (getDataBase() != null) getDataBase().addTask(task, taskJson);
    }

    /**
     * The whole map is passed as one call. Each key is a task, and its value is the JSON stored
     * with it.
     */
    @Override
    public void addTasksWithTransaction(@NonNull Map<Task, JSONObject> tasksMap) {
        BringgLog.info(TAG, "addTasksWithTransaction");
        if (getDataBase() != null) getDataBase().addTasksWithTransaction(tasksMap);
    }

    @Override
    public boolean removeTaskById(long taskId) {
        BringgLog.info(TAG, "removeTaskById, taskId=" + taskId);

        if (getDataBase() != null) return getDataBase().removeTaskById(taskId);
        return false;
    }

    @Override
    public boolean completeTaskById(long taskId) {
        BringgLog.info(TAG, "completeTaskById, taskId=" + taskId);

        if (getDataBase() != null) return getDataBase().completeTaskById(taskId);
        return false;
    }

    /**
     * Overload that passes an explicit completion time. The one-argument version above leaves the
     * time to the handler.
     */
    @Override
    public boolean completeTaskById(long taskId, long taskCompleteTime) {
        BringgLog.info(TAG, "completeTaskById, taskId=" + taskId + ", time=" + taskCompleteTime);

        if (getDataBase() != null) return getDataBase().completeTaskById(taskId, taskCompleteTime);
        return false;
    }

    @Override
    public void removeTasks(@NonNull Collection<Long> tasksIds) {
        BringgLog.info(TAG, "removeTasks");

        if (getDataBase() != null) getDataBase().removeTasks(tasksIds);
    }

    @NonNull
    @Override
    public Map<Long, Integer> getExistingTaskIds() {
        BringgLog.info(TAG, "getExistingTaskIds");

        // With a database this returns the handler's map of task ids to integers.
        if (getDataBase() != null) return getDataBase().getExistingTaskIds();

        // The fallback is a fresh, mutable HashMap per call, so a caller may add to it without
        // affecting later calls.
        return new HashMap<>();
    }

    @Override
    @NonNull
    public Collection<Task> getTasks() {
        BringgLog.info(TAG, "getTasks");

        if (getDataBase() != null) return getDataBase().getTasks();

        // The fallback is a new empty ArrayList, so callers iterating before initDB simply see no
        // tasks.
        return new ArrayList<>();
    }

    @Override
    public void updateCurrentTask(long userId, long taskId) {
        BringgLog.info(TAG, "updateCurrentTask");

        if (getDataBase() != null) getDataBase().updateCurrentTask(userId, taskId);
    }

    @Override
    public void addNote(long waypointId, NoteData note) {
        BringgLog.info(TAG, "addNote");

        if (getDataBase() != null) getDataBase().addNote(waypointId, note);
    }

    @Override
    public void removeNote(long noteId) {
        BringgLog.info(TAG, "removeNote id = " + noteId);

        if (getDataBase() != null) getDataBase().removeNote(noteId);
    }

    @Override
    public void addTaskAlert(long taskId, int alertTypeId, long alertTime) {
        BringgLog.info(TAG, "addTaskAlert");

        if (getDataBase() != null) getDataBase().addTaskAlert(taskId, alertTypeId, alertTime);
    }

    @Override
    public boolean taskHadAlert(long taskId, int alertTypeId) {
        BringgLog.info(TAG, "taskHadAlert");

        if (getDataBase() != null) return getDataBase().taskHadAlert(taskId, alertTypeId);
        return false;
    }

    @Override
    public void updateTask(@NonNull Task task) {
        BringgLog.info(TAG, "updateTask");

        if (getDataBase() != null) getDataBase().updateTask(task);
    }

    @Override
    public void addInventory(@NonNull InventoryItem inventoryItem) {
        BringgLog.info(TAG, "addInventory");

        if (getDataBase() != null) getDataBase().addInventory(inventoryItem);
    }

    @Override
    public void removeInventoryById(long inventoryItemId) {
        BringgLog.info(TAG, "removeInventoryById");

        if (getDataBase() != null) getDataBase().removeInventoryById(inventoryItemId);
    }

    @Override
    public void updateInventory(@NonNull InventoryItem inventoryItem) {
        BringgLog.info(TAG, "updateInventory");

        if (getDataBase() != null) getDataBase().updateInventory(inventoryItem);
    }

    @Override
    public void updateInventoryCocType(@NonNull InventoryItem inventoryItem, @NonNull Integer type) {
        BringgLog.info(TAG, "updateInventoryCocType");
        if (getDataBase() != null) getDataBase().updateInventoryCocType(inventoryItem, type);
    }

    @Override
    public void assignScanToInventoryItem(long taskId, long waypointId, long taskInventoryId,
                                          @NonNull String scanString, int scanQuantity) {
        BringgLog.info(TAG, "assignScanToInventoryItem");
        // Braced form of the same null check. It forwards the scanned string and quantity
        // unchanged.
        if (getDataBase() != null) {
            getDataBase().assignScanToInventoryItem(taskId, waypointId, taskInventoryId, scanString, scanQuantity);
        }
    }

    @Override
    public boolean updateWayPointPaid(long taskId, long waypointId) {
        BringgLog.info(TAG, "updateWayPointPaid");

        if (getDataBase() != null) return getDataBase().updateWayPointPaid(taskId, waypointId);
        return false;
    }

    @Override
    public boolean updateWayPointTipCollected(long taskId, long waypointId) {
        BringgLog.info(TAG, "updateWayPointTipCollected");

        if (getDataBase() != null) return getDataBase().updateWayPointTipCollected(taskId, waypointId);
        return false;
    }

    @Override
    public boolean updateWayPointCashCollected(long taskId, long waypointId) {
        BringgLog.info(TAG, "updateWayPointCashCollected");

        if (getDataBase() != null) return getDataBase().updateWayPointCashCollected(taskId, waypointId);
        return false;
    }

    @Nullable
    @Override
    public Break getBreakById(long breakId) {
        BringgLog.info(TAG, "getBreakById");
        if (getDataBase() != null) return getDataBase().getBreakById(breakId);
        return null;
    }

    @Override
    public void addBreak(@NonNull Break breakModel) {
        BringgLog.info(TAG, "addBreak");

        if (getDataBase() != null) getDataBase().addBreak(breakModel);
    }

    @Override
    public void updateBreak(@NonNull Break breakModel) {
        BringgLog.info(TAG, "updateBreak");

        if (getDataBase() != null) getDataBase().updateBreak(breakModel);
    }

    @NonNull
    @Override
    public Collection<Break> getBreaks() {
        BringgLog.info(TAG, "getBreaks");

        if (getDataBase() != null) return getDataBase().getBreaks();
        return new ArrayList<>();
    }

    @Override
    public void removeBreak(long breakId) {
        BringgLog.info(TAG, "removeBreak");
        if (getDataBase() != null) getDataBase().removeBreak(breakId);
    }

    @Override
    public void clearBreaks() {
        BringgLog.info(TAG, "clearBreaks");
        if (getDataBase() != null) getDataBase().clearBreaks();
    }

    @Override
    public void markQuestionAsDone(@NonNull DoneQuestion doneQuestion) {
        BringgLog.info(TAG, "markQuestionAsDone");

        if (getDataBase() != null) getDataBase().markQuestionAsDone(doneQuestion);
    }

    @Override
    public void addSharedLocation(@NonNull SharedLocation sharedLocation) {
        BringgLog.info(TAG, "addSharedLocation");

        if (getDataBase() != null) getDataBase().addSharedLocation(sharedLocation);
    }

    @Override
    public void updateInventories(@NonNull Collection<InventoryItem> inventoryItems) {
        BringgLog.info(TAG, "updateInventories");
        if (getDataBase() != null) getDataBase().updateInventories(inventoryItems);
    }

    @Override
    public void massStart(Waypoint[] waypoints, long time) {
        BringgLog.info(TAG, "massStart");
        // The waypoint array and time are handed over as is. With no database the whole batch is
        // silently skipped.
        if (getDataBase() != null) getDataBase().massStart(waypoints, time);
    }

    @Override
    public void massCheckIn(Waypoint[] waypoints, long time) {
        BringgLog.info(TAG, "massCheckIn");
        if (getDataBase() != null) getDataBase().massCheckIn(waypoints, time);
    }

    @Override
    public boolean updateTaskPricing(long taskId, double totalPrice, double deliveryPrice, double leftToBePaid) {
        // Unlike most forwarders, this one logs every argument value, e.g. taskId = [7],
        // totalPrice = [12.5], so pricing updates can be traced in logs.
        BringgLog.info(TAG, "updateTaskPricing() called with: taskId = [" + taskId + "], totalPrice = [" + totalPrice + "], deliveryPrice = [" + deliveryPrice + "], leftToBePaid = [" + leftToBePaid + "]");
        if (getDataBase() != null) {
            return getDataBase().updateTaskPricing(taskId, totalPrice, deliveryPrice, leftToBePaid);
        }
        return false;
    }

    @Override
    public void updateTaskExtras(long taskId, @NonNull JSONObject extras) {
        // Logs only the task id, not the extras content.
        BringgLog.info(TAG, "updateTaskExtras() called with: taskId = [" + taskId + "]");
        if (getDataBase() != null) getDataBase().updateTaskExtras(taskId, extras);
    }

    @Override
    public void addDeposits(@NonNull List<Deposit> deposits) {
        BringgLog.info(TAG, "addDeposits");

        if (getDataBase() != null) getDataBase().addDeposits(deposits);
    }

    @Override
    public void clearDoneDeposits() {
        BringgLog.info(TAG, "clearDoneDeposits");

        if (getDataBase() != null) getDataBase().clearDoneDeposits();
    }

    @Override
    public void clearOpenDeposits() {
        BringgLog.info(TAG, "clearOpenDeposits");

        if (getDataBase() != null) getDataBase().clearOpenDeposits();
    }

    @NonNull
    @Override
    public List<Task> getTasksWithPendingCash() {
        BringgLog.info(TAG, "getTasksWithPendingCash");

        if (getDataBase() != null) return getDataBase().getTasksWithPendingCash();
        return new ArrayList<>();
    }

    @Override
    public void updateDeposit(long id, float amount, String depositedAt) {
        BringgLog.info(TAG, "updateDeposit");

        if (getDataBase() != null) getDataBase().updateDeposit(id, amount, depositedAt);
    }

    @NonNull
    @Override
    public List<Deposit> getAllDeposits() {
        BringgLog.info(TAG, "getAllDeposits");

        if (getDataBase() != null) return getDataBase().getAllDeposits();
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public List<Task> getTasksAvailableForDeposit() {
        BringgLog.info(TAG, "getTasksAvailableForDeposit");

        if (getDataBase() != null) return getDataBase().getTasksAvailableForDeposit();
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public List<Deposit> getDoneDeposits() {
        // The log text says fetchDoneDeposits, not the method name, so searching logs for
        // getDoneDeposits will not find it.
        BringgLog.info(TAG, "fetchDoneDeposits");
        if (getDataBase() != null) return getDataBase().getDoneDeposits();
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public List<Deposit> getOpenDeposits() {
        // Likewise logs fetchOpenDeposits.
        BringgLog.info(TAG, "fetchOpenDeposits");

        if (getDataBase() != null) return getDataBase().getOpenDeposits();
        return new ArrayList<>();
    }

    @Override
    public void addCustomer(@NonNull Customer customer) {
        BringgLog.info(TAG, "addCustomer");

        if (getDataBase() != null) getDataBase().addCustomer(customer);
    }

    @Nullable
    @Override
    public Customer getCustomerById(long customerId) {
        BringgLog.info(TAG, "getCustomerById");

        if (getDataBase() != null) return getDataBase().getCustomerById(customerId);
        return null;
    }

    @Override
    public void addMessage(@NonNull AdminMessage message) {
        BringgLog.info(TAG, "addMessage");

        if (getDataBase() != null) getDataBase().addMessage(message);
    }

    @NonNull
    @Override
    public Collection<AdminMessage> getMessages() {
        BringgLog.info(TAG, "getMessages");

        if (getDataBase() != null) return getDataBase().getMessages();
        // Returns the immutable Collections.emptyList here, unlike the ArrayList fallbacks
        // elsewhere, so a caller that adds to the result before initDB gets an
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public void removeMessageById(long messageId) {
        BringgLog.info(TAG, "removeMessageById");

        if (getDataBase() != null) getDataBase().removeMessageById(messageId);
    }

    @Override
    public void addUser(@NonNull User user) {
        BringgLog.info(TAG, "addUser");

        if (getDataBase() != null) getDataBase().addUser(user);
    }

    @Override
    public void updateUser(@NonNull User user) {
        BringgLog.info(TAG, "updateUser");

        if (getDataBase() != null) getDataBase().updateUser(user);
    }

    @Override
    @Nullable
    public User getUser() {
        BringgLog.info(TAG, "getUser");
        // Any Throwable from the read is caught, including errors, not just exceptions.
        try {
            if (getDataBase() != null) {
                return getDataBase().getUser();
            }
        } catch (Throwable t) {
            // an unreadable database is wiped so it can be recreated
            BringgLog.error(TAG, "getUser() " + t.getMessage());
            // This wipes the main database, the "KEY_STORE" entry and the log storage. The method
            // then falls through to return null, so the caller sees no user.
            clearStorage();
        }

        return null;
    }

    /**
     * Uses the context passed in, not the field. It returns true only when the path exists, is a
     * regular file and is both readable and writable, so a read-only file counts as absent.
     */
    public boolean isDbExist(@NonNull Context context) {
        File dbFile = context.getDatabasePath(DB_NAME);
        return dbFile.exists() && dbFile.canRead() &&
                dbFile.canWrite() && dbFile.isFile();
    }

    @Override
    public void clearStorage() {
        // The main database goes first, so its handler is closed before the remaining key and log
        // cleanup.
        clearStorageWithoutLogs();
        BringgLog.info(LogTag.DATA_BASE, "clearLogStorage\n");
        // Removes the "KEY_STORE" entry from key-value storage. That entry survives
        // clearStorageWithoutLogs.
        keyValueStorage.remove("KEY_STORE");
        // Deletes the log storage last, after the clear itself has been logged.
        logStorage.delete(this.context);

    }

    @Override
    public void clearStorageWithoutLogs() {
        // Logs a stack trace built from a fresh Throwable, so the log shows which caller asked for
        // the wipe.
        BringgLog.info(LogTag.DATA_BASE, "clearStorageWithoutLogs\n"
                + Utils.stackTraceToString(new Throwable("sdk called clear storage without logs")));
        // Closes the open handler before the file is deleted. The field keeps its reference after
        // closing.
        if (localDBHandler != null) localDBHandler.closeDatabase();
        context.deleteDatabase(DB_NAME);
    }

    @NonNull
    @Override
    public Collection<Run> getRunsByIds(@NonNull Collection<Long> runIds) {
        // From here on, methods read the field once into a local and use that value for both the
        // test and the call.
        LocalDBHandler helper = getDataBase();
        if (helper == null) {
            // The immutable empty list is returned when there is no database.
            return Collections.emptyList();
        }
        return helper.getRunsByIds(runIds);
    }

    @Override
    public void saveRuns(@NonNull Collection<Run> runModels) {

        LocalDBHandler helper = getDataBase();
        if (helper == null) {
            return;
        }
        helper.saveRuns(runModels);
    }

    @Override
    public void clearRuns() {

        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return;
        }

        helper.clearRuns();
    }

    @Nullable
    @Override
    public List<WifiNetworkScanHistory> getScanHistoryByPlaceId(@NotNull String locationId) {

        LocalDBHandler helper = getDataBase();

        // Returns null rather than an empty list, so callers must null-check the history.
        if (helper == null) {
            return null;
        }

        return helper.getScanHistoryByPlaceId(locationId);
    }

    @Override
    public void insertOrReplaceScanHistory(@NotNull WifiNetworkScanHistory wifiNetworkScanHistory) {

        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return;
        }

        helper.insertOrReplaceScanHistory(wifiNetworkScanHistory);
    }

    @NotNull
    @Override
    public LogStorage getLogStorage() {
        // Always returns the same hybrid instance. Before initDB it writes wherever
        // LogHybridStorage sends entries by default, and afterwards it writes to the Room log
        // database.
        return logStorage;
    }

    @Nullable
    @Override
    public JsonObject getTaskJson(long taskId) {
        LocalDBHandler helper = getDataBase();

        // As with the waypoint and inventory lookups below, null means either no database or
        // nothing found by the handler.
        if (helper == null) {
            return null;
        }

        return helper.getTaskJson(taskId);
    }

    @Nullable
    @Override
    public JsonObject getWaypointJson(long waypointId) {
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return null;
        }

        return helper.getWaypointJson(waypointId);
    }

    @Nullable
    @Override
    public JsonObject getInventoryJson(long inventoryId) {
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return null;
        }

        return helper.getInventoryJson(inventoryId);
    }

    @NotNull
    @Override
    public Collection<FloatingInventoryItem> getFloatingInventory() {
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            // The immutable empty list is returned when there is no database, as in getRunsByIds.
            return Collections.emptyList();
        }

        return helper.getFloatingInventory();
    }

    @Override
    public void saveFloatingInventory(@NotNull Collection<? extends FloatingInventory> floatingInventoryItems) {
        // Takes any collection of FloatingInventory subtypes and passes it through unchanged.
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return;
        }

        helper.saveFloatingInventory(floatingInventoryItems);
    }

    @Override
    public void removeFloatingInventory(long floatingInventoryId) {
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return;
        }

        helper.removeFloatingInventory(floatingInventoryId);
    }

    @Override
    public void clearFloatingInventory() {
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return;
        }

        helper.clearFloatingInventory();
    }

    /**
     * The listener is handed to the current handler and not kept here. One set before initDB is
     * dropped, and each new handler built by initDB needs it set again.
     */
    @Override
    public void setDbJsonListener(@NonNull DbJsonListener dbJsonListener) {
        if (localDBHandler != null) {
            localDBHandler.setDbJsonListener(dbJsonListener);
        }
    }

    /**
     * Not an interface method. It forwards to the handler's updateExtras without logging, unlike
     * updateTaskExtras, which calls updateTaskExtras on the handler.
     */
    public void updateExtras(long taskId, @NotNull JSONObject extras) {
        LocalDBHandler helper = getDataBase();

        if (helper == null) {
            return;
        }

        helper.updateExtras(taskId, extras);
    }
}
