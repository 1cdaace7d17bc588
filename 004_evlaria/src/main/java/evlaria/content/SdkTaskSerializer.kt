/*
 * Builds a Gson JSON view of a locally stored task by layering current model values over JSON
 * previously stored for the task, its waypoints and its inventory items. serializeToJson loads the
 * task through taskProvider and fetches stored JSON for every waypoint and inventory item through
 * jsonProvider into ordered maps. buildTaskJson then fills the task object, using
 * buildWaypointJson, buildInventoryJson and buildCustomerJson for the nested parts. The result
 * holds the task under "task", plus the requested waypoint and inventory item when the given ids
 * resolve on that task.
 */
package evlaria.content

import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import evlaria.gson.util.GsonUtil
import evlaria.logging.BringgLog
import evlaria.models.Customer
import evlaria.models.InventoryItem
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.TaskByIdProvider
import evlaria.providers.TaskJsonProvider
import evlaria.util.TimeUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Combines two providers: taskProvider supplies the Task model and jsonProvider supplies the
 * stored JSON that each built object starts from.
 */
internal class SdkTaskSerializer(
  private val taskProvider: TaskByIdProvider,
  private val jsonProvider: TaskJsonProvider
) : TaskSerializer {

  /**
   * Log tag used by every error message this serializer writes.
   */
  val TAG = "SDKTaskSerializer"

  /**
   * Passes -1 for both the waypoint and inventory ids and keeps only the "task" member, so any
   * "waypoint" or "inventory" member built alongside it is dropped.
   */
  override fun serializeToJson(taskId: Long): JsonObject? =
     serializeToJson(taskId, -1, -1)
       ?.getAsJsonObject("task")

  /**
   * Marked for worker threads because it reads the task and several stored JSON objects through
   * the providers.
   */
  @WorkerThread
  override fun serializeToJson(
    taskId: Long,
    waypointId: Long,
    taskInventoryId: Long
  ): JsonObject? {
    // An unknown id is logged and yields null before any JSON is fetched or built.
    val task = taskProvider.getTaskById(taskId)
    if (task == null) {
      BringgLog.error(TAG, "can't serialize task to json, task with id [$taskId] doesn't exist locally")
      return null
    }

    // Either lookup may return nothing, in which case its key is left out of the result.
    val waypoint = task.getWayPointById(waypointId)
    val taskInventory = task.getInventoryById(taskInventoryId)

    // use own maps that keeps order
    val waypointsJson = LinkedHashMap<Waypoint, JsonObject>()
    // Both maps are LinkedHashMaps, so iteration follows insertion order; this fixes the order of
    // the "way_points" and "task_inventories" arrays.
    val inventoryMap = LinkedHashMap<InventoryItem, JsonObject>()

    // Task-level inventory goes in first, so it comes before items that are only reached through
    // waypoints.
    task.inventory.forEach {
      inventoryMap[it] = jsonProvider.getInventoryJson(it.id)
    }

    task.wayPoints.forEach {
      waypointsJson[it] = jsonProvider.getWaypointJson(it.id)
      // Waypoint inventory is added only when the same item is not already a key. For example,
      // task inventory [A] with a waypoint holding [A, B] yields the map A, B, each fetched once.
      // Matching relies on InventoryItem equality.
      it.inventories.forEach { invRelation ->
        if (!inventoryMap.containsKey(invRelation)) {
          inventoryMap[invRelation] = jsonProvider.getInventoryJson(invRelation.id)
        }
      }
    }


    // Any exception while building is logged and turns the whole result into null rather than a
    // partial object.
    return try {
      JsonObject().apply {
        add("task", buildTaskJson(task, jsonProvider.getTaskJson(task.id), waypointsJson, inventoryMap, GsonUtil.gson))
        // The stored JSON is looked up by the selected waypoint object. If it is not a key in the
        // map, the lookup gives null and a fresh object is built.
        if (waypoint != null) add("waypoint", buildWaypointJson(waypoint, waypointsJson[waypoint]))
        if (taskInventory != null) add("inventory", buildInventoryJson(taskInventory, inventoryMap[taskInventory]))
      }
    } catch (e : Exception) {
      BringgLog.error(TAG, "error serializing task json [${e.message}]")
      null
    }
  }

  private fun buildTaskJson(
    t: Task,
    existingJson: JsonObject?,
    existingWayPointJson: Map<Waypoint, JsonObject?>,
    existingInventoryJson: Map<InventoryItem, JsonObject?>,
    gson: Gson
  ) : JsonObject {
    // When stored JSON exists, the properties are written onto that same object. Same-named keys
    // are overwritten and any other stored keys stay as they were.
    return (existingJson ?: JsonObject()).apply {
      addProperty("id", t.id)
      addProperty("external_id", t.externalId)
      addProperty("title", t.title)
      addProperty("status", t.status)
      addProperty("asap", t.isAsap)
      addProperty("started_time", t.startTime)
      addProperty("priority", t.priority)
      addProperty("total_price",t.totalPrice)
      addProperty("left_to_be_paid", t.leftToBePaid)
      addProperty("delivery_price", t.deliveryPrice)
      addProperty("late_reason", t.lateReason)
      addProperty("tip_driver_enabled", t.isTipEnabled)
      addProperty("user_id", t.userId)
      addProperty("last_assigned_time",t.lastAssignedTime)
      addProperty("task_type_id",t.taskTypeId)
      addProperty("tag_id", t.tagId)
      addProperty("run_id", t.runId)
      addProperty("linked_task_id", t.linkedTaskId)
      addProperty("group_uuid", t.groupUUID)
      addProperty("task_configuration_id", t.taskConfigurationId)
      addProperty("service_plan_id", t.servicePlanId)
      // If there is no current waypoint, the value is null and Gson stores a JSON null for this
      // key.
      addProperty("active_way_point_id", t.currentWayPoint?.id)
      add("customer", buildCustomerJson(t.customer))
      // Null note entries are logged and dropped by mapNotNull. A null notes list makes the whole
      // "task_notes" value null.
      add("task_notes", t.notes?.mapNotNull {
        it?.let {
          JsonObject().apply {
            addProperty("id", it.id)
            addProperty("way_point_id", it.waypointId)
            addProperty("user_id", it.userId)
            addProperty("title", it.title)
            addProperty("created_at", it.createdAt)
            addProperty("author_name", it.author)
            addProperty("url", it.url)
            val data = it.data
            // Note data that parses as a JSON object is nested as an object. Any other non-empty
            // text is stored as a plain string, and empty or null data leaves "note" out.
            if (!TextUtils.isEmpty(data)) {
              try {
                add("note", GsonUtil.toJson(JSONObject(data)))
              } catch (e: JSONException) {
                addProperty("note", data)
              }
            }
            addProperty("form_group_uuid", it.formGroupUUID)
            addProperty("thumbnail_url", it.thumbnailUrl)
            addProperty("medium_url", it.mediumUrl)
            addProperty("task_inventory_id", it.taskInventoryId)
            addProperty("action_id", it.actionId)
            // The type is written by name through getTypeName rather than as the enum object.
            addProperty("type", it.type.getTypeName())
          }
        } ?: kotlin.run {
          BringgLog.error(TAG, "error serializing note, $it")
          null
        }
      }?.toJsonArray())
      // Scans follow the same pattern as notes: null entries are logged and skipped, and a null
      // list gives a null "scans" value.
      add("scans", t.scans?.mapNotNull {
        it?.let {
          JsonObject().apply {
            addProperty("task_id", it.taskId)
            addProperty("way_point_id", it.waypointId)
            addProperty("inventory_id", it.inventoryId)
            addProperty("task_inventory_id", it.taskInventoryId)
            addProperty("user_id", it.userId)
            addProperty("scanned", it.isScanned)
            addProperty("scan_string", it.scanString)
            addProperty("type", it.type)
            addProperty("manual_scan", it.isManual)
            addProperty("action_id", it.actionId)
          }
        } ?: kotlin.run {
          BringgLog.error(TAG, "error serializing scan, $it")
          null
        }
      }?.toJsonArray())
      // One entry is built per waypoint in the ordered map, each starting from its stored JSON. A
      // null build result is logged instead of being added.
      add("way_points", JsonArray().apply {
        existingWayPointJson.forEach {
          val json = buildWaypointJson(it.key, it.value)
          if (json != null) add(json)
          else BringgLog.error(TAG, "error serializing waypoint, $it")
        }
      })
      // Uses the inventory map built in serializeToJson, so items found only on waypoints also
      // appear here, after the task-level ones.
      add("task_inventories", JsonArray().apply {
        existingInventoryJson.forEach {
          val json = buildInventoryJson(it.key, it.value)
          if (json != null) add(json)
          else BringgLog.error(TAG, "error serializing inventory, $it")
        }
      })
    }
  }

  /**
   * A null waypoint gives null. Otherwise the properties are written onto the stored JSON, or onto
   * a new object when none was stored.
   */
  private fun buildWaypointJson(wp: Waypoint?, existingJson: JsonObject?) : JsonObject? =
   wp
    ?.run {
      (existingJson ?: JsonObject()).apply {
        addProperty("id", id)
        addProperty("task_id", taskId)
        addProperty("position", position)
        addProperty("done", isDone)
        addProperty("lat", lat)
        addProperty("lng", lng)
        addProperty("name", name)
        addProperty("phone", phone)
        addProperty("email", email)
        addProperty("address", address)
        addProperty("address_second_line", secondLineAddress)
        addProperty("title", title)
        addProperty("customer_id", customerId)
        addProperty("silent", isSilent)
        addProperty("start_time", startedTime)
        addProperty("checkin_time", checkinTime)
        addProperty("checkout_time", checkoutTime)
        // Written as an array holding the single value 1 when an inventory comment was added, and
        // as an empty array otherwise.
        add("inventory_changes", JsonArray().apply { if (isInventoryCommentAdded) add(1) })
        addProperty("must_approve_inventory", isMustApproveInventory)
        addProperty("allow_editing_inventory", isAllowEditingInventory)
        addProperty("allow_editing_original_quantity", isAllowEditingOriginalQuantity)
        addProperty("allow_editing_payment", isAllowEditingPayment)
        addProperty("find_me", isFindMe)
        addProperty("is_paid", isPaid)
        addProperty("is_tip_collected", isTipCollected)
        addProperty("delivery_confirmation_scan", deliveryConfirmationScan)
        addProperty("delivery_confirmation_note", deliveryConfirmationNote)
        addProperty("delivery_confirmation_signature", deliveryConfirmationSignature)
        addProperty("delivery_confirmation_form", deliveryConfirmationForm)
        addProperty("delivery_confirmation_photo", deliveryConfirmationPicture)
        addProperty("delivery_confirmation_cash", deliveryConfirmationCash)
        addProperty("company_name", companyName)
        addProperty("pickup_dropoff_option", pickupDropOffOption)
        addProperty("borough", borough)
        addProperty("city", city)
        addProperty("state", state)
        addProperty("zipcode", zipCode)
        addProperty("phone_available", hasValidPhoneToContact())
        addProperty("district",district)
        addProperty("street",street)
        addProperty("house_number",houseNumber)
        // hasToLeaveBy is a millisecond timestamp formatted by TimeUtil, with no offset added.
        addProperty("has_to_leave_by",TimeUtil.getFormattedDateStringFromTsMillis(hasToLeaveBy))
        // This and the next three times each get TimeUtil.getTimeZoneDifferenceInMillis() added
        // before being formatted with getDateAsServerFormat.
        addProperty("scheduled_at", TimeUtil.getDateAsServerFormat(scheduledTime + TimeUtil.getTimeZoneDifferenceInMillis()))
        addProperty("eta", TimeUtil.getDateAsServerFormat(etaTime + TimeUtil.getTimeZoneDifferenceInMillis()))
        addProperty("no_earlier_than", TimeUtil.getDateAsServerFormat(timeWindowStart + TimeUtil.getTimeZoneDifferenceInMillis()))
        addProperty("no_later_than", TimeUtil.getDateAsServerFormat(timeWindowEnd + TimeUtil.getTimeZoneDifferenceInMillis()))
        addProperty("automatic_checkin", isAutoCheckIn)
        addProperty("automatic_checkout",isAutoCheckout)
        addProperty("late",isLateToStartForScheduledAt)
        addProperty("location_name",locationName)
        // The address type is written as its id rather than as the object.
        addProperty("address_type",addressType.id)
        add("customer", buildCustomerJson(customer))
        // Extra customers that come back null from buildCustomerJson are logged and left out. A
        // null list makes "extra_customers" null.
        add("extra_customers", extraCustomers?.mapNotNull {
          buildCustomerJson(it) ?: kotlin.run {
            BringgLog.error(TAG, "error serializing customer, $it")
            null
          }
        }?.toJsonArray())
      }
    }

  /**
   * Works like buildWaypointJson: a null item gives null, and values are written onto the stored
   * JSON when present. The model's title becomes "name" and currentQuantity becomes "quantity".
   */
  private fun buildInventoryJson(inv: InventoryItem?, existingJson: JsonObject?) : JsonObject? =
    inv
      ?.run {
        (existingJson ?: JsonObject()).apply {
          addProperty("id", id)
          addProperty("inventory_id", inventoryId)
          addProperty("way_point_id", wayPointId)
          addProperty("task_id", taskId)
          addProperty("name", title)
          addProperty("quantity", currentQuantity)
          addProperty("original_quantity", originalQuantity)
          addProperty("external_id", externalId)
          addProperty("price", price)
          addProperty("scan_string", scanString)
          addProperty("pending", isPending)
          addProperty("note", note)
          addProperty("parent_task_inventory_id", parentInventoryId)
          addProperty("coc_type", cocType)
          addProperty("scanned",wasScanned())
          addProperty("assigned_serial",assignedScanString)
          addProperty("rejected_quantity",rejectedQuantity)
          addProperty("image",image)
          addProperty("width",width)
          addProperty("height",height)
          addProperty("length",length)
          addProperty("weight",weight)
          addProperty("group_uuid", groupUUID)
          addProperty("actions_configuration_id", actionsConfigurationId)
        }
      }

  /**
   * The customer is converted whole by GsonUtil.parseToJson; a null customer gives null.
   */
  private fun buildCustomerJson(customer : Customer?) =
    customer?.run { GsonUtil.parseToJson(this) }

  // Collects the built objects into a Gson array, keeping their order
  private fun List<JsonObject>.toJsonArray(): JsonArray {
    val array = JsonArray()
    forEach { array.add(it) }
    return array
  }

}
