package evlaria.providers;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.storage.db.DbJsonListener;

/**
 * The JSON the server sent for a task, a waypoint or an inventory item, as stored.
 */
public interface TaskJsonProvider {
    JsonObject getTaskJson(long taskId);

    JsonObject getWaypointJson(long waypointId);

    JsonObject getInventoryJson(long inventoryId);

    void setDbJsonListener(@Nullable DbJsonListener dbJsonListener);
}
