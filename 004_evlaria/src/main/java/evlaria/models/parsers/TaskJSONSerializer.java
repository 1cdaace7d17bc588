/*
 * Converts a Task and its nested waypoints, inventories, customers, notes and scans into Gson
 * JsonObject and JsonArray trees. The task, waypoint and inventory serializers start from a copy
 * of the server JSON kept by the model and then overwrite the keys they know with current values,
 * so server keys the client does not map survive the round trip. The task serializer calls the
 * collection helpers, and each helper calls the per-item serializer, logging and skipping any item
 * that comes back null. A null argument returns null at every level, and Gson stores a null passed
 * to add or addProperty as a JSON null under that key.
 */
package evlaria.models.parsers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.gson.util.GsonUtil;
import evlaria.logging.DriverSDKLogger;
import evlaria.models.Customer;
import evlaria.models.Inventory;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.Task;
import evlaria.models.Waypoint;
import evlaria.util.TimeUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskJSONSerializer {
    /**
     * Tag passed to DriverSDKLogger.onError by every collection helper when an element cannot be
     * serialized.
     */
    public static final String TAG = "TaskJSONSerializer";

    /**
     * Builds the full task object: server JSON copy first, then scalar overrides, then nested
     * customer, notes, scans, waypoints and a single flattened inventory array, then extras. Order
     * matters only where keys repeat; a later addProperty with the same key replaces the earlier
     * value, which is how server values get overwritten.
     */
    @Nullable
    public static JsonObject serializeToJSONObject(@Nullable Task task, @NonNull Gson gson) {
        if (null == task) // null input - return the null back
            return null;

        // start with the raw server json
        JsonObject result = task.getServerJsonCopy();
        // add all new or updated fields
        result.addProperty("id", task.getId());
        result.addProperty("external_id", task.getExternalId());
        result.addProperty("title", task.getTitle());
        result.addProperty("status", task.getStatus());
        result.addProperty("asap", task.isAsap());
        result.addProperty("started_time", task.getStartTime());
        result.addProperty("priority", task.getPriority());
        result.addProperty("total_price", task.getTotalPrice());
        result.addProperty("left_to_be_paid", task.getLeftToBePaid());
        result.addProperty("delivery_price", task.getDeliveryPrice());
        result.addProperty("late_reason", task.getLateReason());
        result.addProperty("tip_driver_enabled", task.isTipEnabled());
        result.addProperty("user_id", task.getUserId());
        result.addProperty("last_assigned_time", task.getLastAssignedTime());
        result.addProperty("task_type_id", task.getTaskTypeId());
        result.addProperty("tag_id", task.getTagId());
        result.addProperty("run_id", task.getRunId());
        result.addProperty("linked_task_id", task.getLinkedTaskId());
        result.addProperty("group_uuid", task.getGroupUUID());
        result.addProperty("task_configuration_id", task.getTaskConfigurationId());
        Waypoint currentWayPoint = task.getCurrentWayPoint();
        // With no current waypoint the key is still written, holding a JSON null rather than being
        // left out.
        result.addProperty("active_way_point_id", null == currentWayPoint ? null : currentWayPoint.getId());
        result.add("customer", serializeCustomer(task.getCustomer()));
        result.add("task_notes", serializeNotes(task.getNotes(), gson));
        result.add("scans", serializeScans(task.getScans()));
        // waypoints
        Collection<? extends Waypoint> wayPoints = task.getWayPoints();
        // A null waypoint collection makes way_points a JSON null; an empty one gives an empty
        // array.
        result.add("way_points", serializeWaypoints(wayPoints));
        // inventories
        List<Inventory> flatList = new LinkedList<>();
        // add all task inventory
        Collection<Inventory> inventoryList = task.getInventory();
        if (null != inventoryList) {
            flatList.addAll(inventoryList);
        }
        // add all waypoint inventories
        if (null != wayPoints) {
            for (Waypoint wp : wayPoints) {
                Collection<Inventory> wpInventoryList = wp.getFlattenedInventoryList();
                if (null != wpInventoryList) {
                    flatList.addAll(wpInventoryList);
                }
            }
        }
        result.add("task_inventories", serializeInventories(flatList));
        // add the extras json
        result.add("extras", gson.fromJson(task.getExtras().toString(), JsonElement.class));
        result.addProperty("service_plan_id", task.getServicePlanId());
        return result;
    }

    /**
     * Keeps iteration order and returns an empty array for an empty collection. An item is only
     * null when the element itself is null; for example [wp1, null, wp2] yields a two-entry array
     * and one error log.
     */
    @Nullable
    public static JsonArray serializeWaypoints(@Nullable Collection<? extends Waypoint> wayPoints) {
        if (null == wayPoints) // null input - return the null back
            return null;

        JsonArray result = new JsonArray();
        JsonObject item;
        for (Waypoint wp : wayPoints) {
            // The static type Waypoint selects the Waypoint overload of serializeToJSONObject.
            item = serializeToJSONObject(wp);
            if (null == item) {
                DriverSDKLogger.onError(TAG, "error serializing waypoint, " + wp);
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Same contract as serializeWaypoints: null in gives null out, null elements are logged and
     * dropped, and order is kept.
     */
    @Nullable
    public static JsonArray serializeInventories(@Nullable Collection<Inventory> inventories) {
        if (null == inventories) // null input - return the null back
            return null;

        JsonArray result = new JsonArray();
        JsonObject item;
        for (Inventory i : inventories) {
            // The static type Inventory selects the Inventory overload.
            item = serializeToJSONObject(i);
            if (null == item) {
                DriverSDKLogger.onError(TAG, "error serializing inventory, " + i);
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Delegates each element to serializeCustomer; a null element is logged and left out of the
     * array.
     */
    @Nullable
    public static JsonArray serializeCustomers(@Nullable Collection<? extends Customer> customers) {
        if (customers == null) // null input - return the null back
            return null;

        JsonArray result = new JsonArray();
        JsonObject item;
        for (Customer c : customers) {
            item = serializeCustomer(c);
            if (null == item) {
                DriverSDKLogger.onError(TAG, "error serializing customer, " + c);
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Delegates each element to serializeScan; a null element is logged and skipped.
     */
    @Nullable
    public static JsonArray serializeScans(@Nullable Collection<? extends Scan> scans) {
        if (scans == null) // null input - return the null back
            return null;

        JsonArray result = new JsonArray();
        JsonObject item;
        for (Scan c : scans) {
            item = serializeScan(c);
            if (null == item) {
                DriverSDKLogger.onError(TAG, "error serializing scan, " + c);
                continue;
            }
            result.add(item);
        }
        return result;
    }
    
    /**
     * The Gson instance is passed through to serializeNote, which needs it to nest each note's
     * form data as a JSON tree.
     */
    @Nullable
    public static JsonArray serializeNotes(@Nullable Collection<? extends NoteData> notes, @NonNull Gson gson) {
        if (notes == null) // null input - return the null back
            return null;

        JsonArray result = new JsonArray();
        JsonObject item;
        for (NoteData note : notes) {
            item = serializeNote(note, gson);
            if (null == item) {
                DriverSDKLogger.onError(TAG, "error serializing note, " + note);
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Builds one waypoint object from its server JSON copy, overwriting contact, address, timing,
     * confirmation and permission keys. It also nests the primary and extra customers through the
     * customer serializers.
     */
    @Nullable
    public static JsonObject serializeToJSONObject(@Nullable Waypoint waypoint) {
        if (null == waypoint) // null input - return the null back
            return null;
        // create the inventory comments array
        JsonArray inventoryComments = new JsonArray();
        if (waypoint.isInventoryCommentAdded()) {
            inventoryComments.add(1);
        }

        // start with the raw server json
        JsonObject result = waypoint.getServerJsonCopy();
        // add all new or updated fields
        result.addProperty("id", waypoint.getId());
        result.addProperty("task_id", waypoint.getTaskId());
        result.addProperty("position", waypoint.getPosition());
        result.addProperty("done", waypoint.isDone());
        result.addProperty("lat", waypoint.getLat());
        result.addProperty("lng", waypoint.getLng());
        result.addProperty("name", waypoint.getName());
        result.addProperty("phone", waypoint.getPhone());
        result.addProperty("email", waypoint.getEmail());
        result.addProperty("address", waypoint.getAddress());
        result.addProperty("address_second_line", waypoint.getSecondLineAddress());
        result.addProperty("scheduled_at", waypoint.getScheduledAt());
        result.addProperty("title", waypoint.getTitle());
        result.addProperty("customer_id", waypoint.getCustomerId());
        result.addProperty("silent", waypoint.isSilent());
        result.addProperty("started_time", waypoint.getStartedTime());
        result.addProperty("checkin_time", waypoint.getCheckinTime());
        result.addProperty("checkout_time", waypoint.getCheckoutTime());
        result.add("inventory_changes", waypoint.isInventoryCommentAdded() ? inventoryComments : new JsonArray());
        result.addProperty("must_approve_inventory", waypoint.isMustApproveInventory());
        result.addProperty("allow_editing_inventory", waypoint.isAllowEditingInventory());
        result.addProperty("allow_editing_original_quantity", waypoint.isAllowEditingOriginalQuantity());
        result.addProperty("allow_editing_payment", waypoint.isAllowEditingPayment());
        result.addProperty("find_me", waypoint.isFindMe());
        result.addProperty("is_paid", waypoint.isPaid());
        result.addProperty("is_tip_collected", waypoint.isTipCollected());
        result.addProperty("eta", waypoint.getETA());
        // add all delivery confirmation fields
        result.addProperty("delivery_confirmation_scan", waypoint.getDeliveryConfirmationScan());
        result.addProperty("delivery_confirmation_note", waypoint.getDeliveryConfirmationNote());
        result.addProperty("delivery_confirmation_signature", waypoint.getDeliveryConfirmationSignature());
        result.addProperty("delivery_confirmation_form", waypoint.getDeliveryConfirmationForm());
        result.addProperty("delivery_confirmation_photo", waypoint.getDeliveryConfirmationPicture());
        result.addProperty("delivery_confirmation_cash", waypoint.getDeliveryConfirmationCash());
        result.addProperty("company_name", waypoint.getCompanyName());
        result.addProperty("pickup_dropoff_option", waypoint.getPickupDropOffOption());
        // address fields
        result.addProperty("borough", waypoint.getBorough());
        result.addProperty("city", waypoint.getCity());
        result.addProperty("state", waypoint.getState());
        result.addProperty("zipcode", waypoint.getZipCode());
        // Written from hasValidPhoneToContact, a derived check, rather than from a stored field.
        result.addProperty("phone_available", waypoint.hasValidPhoneToContact());
        result.addProperty("district", waypoint.getDistrict());
        result.addProperty("street", waypoint.getStreet());
        result.addProperty("house_number", waypoint.getHouseNumber());
        // time window fields
        result.addProperty("has_to_leave_by", TimeUtil.getFormattedDateStringFromTsMillis(waypoint.getHasToLeaveBy()));
        result.addProperty("no_earlier_than", waypoint.getNoEarlierThan());
        result.addProperty("no_later_than", waypoint.getNoLaterThan());
        result.addProperty("automatic_checkin", waypoint.isAutoCheckIn());
        result.addProperty("automatic_checkout", waypoint.isAutoCheckout());
        result.addProperty("late", waypoint.isLateToStartForScheduledAt());
        result.addProperty("location_name", waypoint.getLocationName());
        // address type
        result.addProperty("address_type", waypoint.getAddressType().getId());
        // customers
        result.add("customer", serializeCustomer(waypoint.getCustomer()));
        // A null extra-customer collection becomes a JSON null under extra_customers.
        result.add("extra_customers", serializeCustomers(waypoint.getExtraCustomers()));

        return result;
    }

    /**
     * Overwrites the server JSON copy of one inventory line with current values. Note that name is
     * filled from getTitle and quantity from the current, not original, quantity.
     */
    @Nullable
    public static JsonObject serializeToJSONObject(@Nullable Inventory inventory) {
        if (null == inventory) // null input - return the null back
            return null;

        // start with the raw server json
        JsonObject result = inventory.getServerJsonCopy();
        // add all fields to it
        result.addProperty("id", inventory.getId());
        result.addProperty("inventory_id", inventory.getInventoryId());
        result.addProperty("way_point_id", inventory.getWayPointId());
        result.addProperty("task_id", inventory.getTaskId());
        result.addProperty("name", inventory.getTitle());
        result.addProperty("quantity", inventory.getCurrentQuantity());
        result.addProperty("original_quantity", inventory.getOriginalQuantity());
        result.addProperty("external_id", inventory.getExternalId());
        result.addProperty("price", inventory.getPrice());
        result.addProperty("scan_string", inventory.getScanString());
        result.addProperty("pending", inventory.isPending());
        result.addProperty("note", inventory.getNote());
        result.addProperty("parent_task_inventory_id", inventory.getParentInventoryId());
        result.addProperty("coc_type", inventory.getCOCType());
        result.addProperty("scanned", inventory.wasScanned());
        result.addProperty("assigned_serial", inventory.getAssignedScanString());
        result.addProperty("rejected_quantity", inventory.getRejectedQuantity());
        result.addProperty("image", inventory.getImage());
        result.addProperty("width", inventory.getWidth());
        result.addProperty("height", inventory.getHeight());
        result.addProperty("length", inventory.getLength());

        return result;
    }

    /**
     * Unlike the task, waypoint and inventory serializers, this one does not merge into server
     * JSON; the whole Customer is converted through GsonUtil.parseToJson.
     */
    @Nullable
    public static JsonObject serializeCustomer(@Nullable Customer customer) {
        if (customer == null)
            return null;

        return GsonUtil.parseToJson(customer);
    }

    /**
     * Builds a fresh object rather than starting from any server JSON, so only the keys set here
     * are present.
     */
    @Nullable
    public static JsonObject serializeNote(@Nullable NoteData note, @NonNull Gson gson) {
        if (null == note)
            return null;

        JsonObject obj = new JsonObject();
        obj.addProperty("id", note.getId());
        obj.addProperty("way_point_id", note.getWaypointId());
        obj.addProperty("user_id", note.getUserId());
        obj.addProperty("title", note.getTitle());
        obj.addProperty("created_at", note.getCreatedAt());
        obj.addProperty("author_name", note.getAuthor());
        obj.addProperty("url", note.getUrl());
        // deal with the form field
        String formStr = note.getData();
        if (!TextUtils.isEmpty(formStr)) {
            try {
                JSONObject form = new JSONObject(formStr);
                JsonElement formElt = gson.fromJson(form.toString(), JsonElement.class);
                obj.add("note", formElt);
            } catch (JSONException e) {
                // failed to parse json, instead just add string
                obj.addProperty("note", formStr);
            }
        }
        obj.addProperty("form_group_uuid", note.getFormGroupUUID());
        obj.addProperty("thumbnail_url", note.getThumbnailUrl());
        obj.addProperty("medium_url", note.getMediumUrl());
        obj.addProperty("task_inventory_id", note.getTaskInventoryId());
        obj.addProperty("action_id", note.getActionId());
        // getType must not return null, since its type name is read directly.
        obj.addProperty("type", note.getType().getTypeName());

        return obj;
    }

    /**
     * Builds a fresh object holding only these nine keys; unlike tasks and waypoints, no server
     * JSON is merged in.
     */
    @Nullable
    public static JsonObject serializeScan(@Nullable Scan scan) {
        if (null == scan)
            return null;

        JsonObject obj = new JsonObject();
        obj.addProperty("task_id", scan.getTaskId());
        obj.addProperty("way_point_id", scan.getWaypointId());
        obj.addProperty("inventory_id", scan.getInventoryId());
        obj.addProperty("task_inventory_id", scan.getTaskInventoryId());
        obj.addProperty("user_id", scan.getUserId());
        obj.addProperty("scanned", scan.isScanned());
        obj.addProperty("scan_string", scan.getScanString());
        obj.addProperty("type", scan.getType());
        obj.addProperty("is_manual", scan.isManual());

        return obj;
    }
}
