package evlaria.content;

import com.google.gson.JsonObject;

/**
 * A stored task as the server's JSON, with the driver's local changes.
 */
public interface TaskSerializer {
    /** The task alone, or null when it is not held here. */
    JsonObject serializeToJson(long taskId);

    /** The task, and the given waypoint and inventory item beside it (-1 for none). */
    JsonObject serializeToJson(long taskId, long waypointId, long taskInventoryId);
}
