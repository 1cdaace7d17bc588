/*
 * Declares the operations on locally stored tasks on top of RunStorage, covering their waypoints,
 * scans, notes, alerts, inventory items, answered questions, shared locations and pricing. Most
 * writes are keyed by a task, waypoint or inventory id, and many return a boolean outcome. Tasks
 * come in with an optional extras JSON object, either one at a time or as a map of several tasks.
 */
package evlaria.storage.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.db.RunStorage;
import evlaria.models.DoneQuestion;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.SharedLocation;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public interface TasksStorage extends RunStorage {

    boolean startTask(long taskId, long startTime, long assignDriverId);
    boolean cancelTask(long taskId);
    void setWayPointDone(long wayPointId, long entityId);
    boolean updateWayPointStatus(long wayPointId, long arriveAt, int status, long seq, boolean arriveToTag);
    void updateWayPoint(WayPointUpdatedDataFromApp wayPoint);
    boolean updateTaskStatus(long taskId, int status);
    boolean isDone(long taskId);
    void addScan(Scan scan);
    /**
     * The extras JSON may be null here, while updateTaskExtras requires a non-null one.
     */
    void addTask(@NonNull Task task, @Nullable JSONObject extrasJson);
    /**
     * Each map key is a task and its value is that task's extras JSON, the same pairing that
     * addTask takes.
     */
    void addTasksWithTransaction(@NonNull Map<Task, JSONObject> tasks);
    boolean removeTaskById(long taskId);
    boolean completeTaskById(long taskId);
    /**
     * Overload of the method above that also takes a finished time.
     */
    boolean completeTaskById(long taskId, long finished);
    void removeTasks(Collection<Long> taskIdsToCleanUp);
    /**
     * Returns a non-null map keyed by task id with an integer per task.
     */
    @NonNull Map<Long, Integer> getExistingTaskIds();
    @NonNull Collection<Task> getTasks();
    void updateCurrentTask(long currentTaskId, long currentWaypointId);
    void addNote(long taskId, NoteData noteData);
    void removeNote(long noteId);
    void addTaskAlert(long taskId, int alertType, long alertTime);
    boolean taskHadAlert(long taskId, int alertType);
    void updateTask(Task task);
    boolean checkInTask(long taskId, long time, long assignDriverId, long timestamp);
    void addInventory(InventoryItem item);
    void removeInventoryById(long itemId);
    void updateInventory(InventoryItem item);
    void updateInventoryCocType(InventoryItem item, Integer inventoryCocType);
    /**
     * The barcode value must not be null, and qty gives the count assigned to the inventory item.
     */
    void assignScanToInventoryItem(long taskId, long inventoryItemId, long barcodeId, @NonNull String barcodeValue, int qty);
    boolean updateWayPointPaid(long wpId, long requestId);
    boolean updateWayPointTipCollected(long wpId, long requestId);
    boolean updateWayPointCashCollected(long wpId, long requestId);
    void clearStorage();
    void markQuestionAsDone(@NonNull DoneQuestion doneQuestion);
    void addSharedLocation(SharedLocation sharedLocation);
    void updateInventories(@NonNull Collection<InventoryItem> inventoryItems);
    /**
     * Both mass operations take an array of waypoints and one shared time value, not one time per
     * waypoint.
     */
    void massStart(Waypoint[] waypoints, long now);
    void massCheckIn(Waypoint[] waypoints, long now);
    boolean updateTaskPricing(long taskId, double newPrice, double paymentAmount, double tip);
    void updateTaskExtras(long taskId, @NonNull JSONObject extrasJson);;
}
