/*
 * Builds JSON bodies for waypoint inventory requests and hands them to the shared
 * HttpConnectionManager, routing every answer through handleGeneralResponse with no
 * ResponseCallback, so failures reach only the log and the ErrorCallback. createInventory sends
 * directly, reads the task_inventory object from the answer and passes an InventoryItem or null to
 * its callback. The four update calls enqueue their request and return before any answer arrives.
 * Collections of items are turned into a JSON array by toJson, four fields per item.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.content.ResultCallback;
import evlaria.controllers.LastLocationProvider;
import evlaria.gson.util.GsonUtil;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;
import evlaria.models.ResponseData;

import org.json.JSONObject;

import java.util.Collection;

/**
 * The inventory requests of task waypoints. Changes go through the request queue; creating an
 * item waits for the server, which gives the item its id.
 */
public class TaskInventoryApiManager extends BaseApiManager implements TaskInventoryApi {
    /**
     * Base path; the waypoint-wide update appends it after the waypoint, e.g. waypoint 7 gives
     * /way_points/7/task_inventories.
     */
    static final String PATH = "/task_inventories";

    public TaskInventoryApiManager(@NonNull HttpConnectionManager connection,
                                   @NonNull LastLocationProvider lastLocationProvider,
                                   @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Override
    public void createInventory(@NonNull InventoryItem inventoryItem, @NonNull ResultCallback<InventoryItem> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("task_id", inventoryItem.getTaskId());
        body.addProperty("way_point_id", inventoryItem.getWayPointId());
        body.addProperty("inventory_id", inventoryItem.getInventoryId());
        body.addProperty("name", inventoryItem.getName());
        body.addProperty("quantity", inventoryItem.getCurrentQuantity());
        body.addProperty("original_quantity", inventoryItem.getOriginalQuantity());
        body.addProperty("scan_string", inventoryItem.getScanString());
        body.addProperty("parent_task_inventory_id", inventoryItem.getParentInventoryId());
        // Direct send with no flag bits set, not queued, so the answer is at hand for building the
        // created item below.
        WrappedResponse response = connection.sendAPIPostRequest(PATH, body, 0L);
        // json is null when the response is missing, not accepted, or fails the base checks; the
        // task id goes into ResponseData so the error callback sees which task failed.
        JSONObject json = handleGeneralResponse(new ResponseData(response, PATH, inventoryItem.getTaskId()), null);
        JSONObject created = json == null ? null : json.optJSONObject("task_inventory");
        // The callback fires on every path, with null when the request failed or the answer held
        // no task_inventory object, so callers must handle null.
        callback.onResult(created == null ? null : new InventoryItem(created));
    }

    @Override
    public void updateInventoryQuantities(@NonNull Inventory inventoryItem) {
        JsonObject body = new JsonObject();
        body.addProperty("quantity", inventoryItem.getCurrentQuantity());
        body.addProperty("original_quantity", inventoryItem.getOriginalQuantity());
        body.addProperty("rejected_quantity", inventoryItem.getRejectedQuantity());
        // e.g. an item with id 42 goes to /task_inventories/42.
        String path = PATH + "/" + inventoryItem.getId();
        // Queued; the lambda runs once the queue gets an answer, and carries the item's task id
        // into ResponseData for the error callback.
        connection.sendAPIPutRequestByQueue(path, body, 0L,
                response -> handleGeneralResponse(new ResponseData(response, path, inventoryItem.getTaskId()), null));
    }

    @Override
    public void updateInventoryQuantities(long wayPointId, @NonNull Collection<? extends Inventory> inventoryItems, @Nullable String comment) {
        JsonObject body = new JsonObject();
        body.add("task_inventories", toJson(inventoryItems));
        // The comment key is left out entirely when null rather than sent as JSON null.
        if (comment != null) body.addProperty("comment", comment);
        String path = "/way_points/" + wayPointId + PATH;
        connection.sendAPIPutRequestByQueue(path, body, 0L,
                response -> handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    @Override
    public void updateRejectedInventories(long reasonId, @NonNull String reasonText, @NonNull Collection<? extends Inventory> inventoryItems) {
        JsonObject body = new JsonObject();
        body.addProperty("reason_id", reasonId);
        body.addProperty("reason", reasonText);
        body.add("task_inventories", toJson(inventoryItems));
        // All the given items share one reason id and text in a single POST to
        // /task_inventories/reject.
        String path = PATH + "/reject";
        connection.sendAPIPostRequestByQueue(path, body, 0L,
                response -> handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    @Override
    public void updateInventoryDetails(@NonNull InventoryBuilder inventory) {
        // Serializes the builder with the shared Gson; the result must hold a numeric id, since
        // the path is built from it and a missing id makes getAsLong fail on null.
        JsonObject body = GsonUtil.getGson().toJsonTree(inventory).getAsJsonObject();
        String path = PATH + "/" + body.get("id").getAsLong();
        // PATCH sends the whole serialized builder as the body, id included, and takes no flags
        // argument.
        connection.sendApiPatchRequestByQueue(path, body,
                response -> handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    @NonNull
    private static JsonArray toJson(@NonNull Collection<? extends Inventory> items) {
        JsonArray array = new JsonArray();
        for (Inventory item : items) {
            // Each item becomes one array element built from its inventory id, item id, current
            // and rejected quantity, in the collection's iteration order.
            array.add(TaskInventoryApiManagerKtKt.inventoryItemToJson(item.getInventoryId(), item.getId(),
                    item.getCurrentQuantity(), item.getRejectedQuantity()));
        }
        return array;
    }
}
