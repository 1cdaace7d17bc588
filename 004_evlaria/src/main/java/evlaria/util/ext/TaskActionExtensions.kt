/*
 * Builds ActionData records from configured action items. Each record gets a new random UUID
 * string and an empty QuestionResult list.
 */
package evlaria.util.ext

import evlaria.actions.ActionData
import evlaria.models.QuestionResult
import evlaria.models.Waypoint
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskActionItem
import java.util.UUID

internal fun TaskActionItem.toActionData(waypoint: Waypoint): ActionData {
    // An action that comes from a waypoint has no inventory item, so its inventory id is 0.
    return this.toActionData(waypoint.taskId, waypoint.id, taskInventoryId = 0)
}

internal fun InventoryActionItem.toActionData() : ActionData {
    return toActionData(inventoryItem().taskId, inventoryItem().wayPointId, inventoryItem().id)
}

internal fun TaskActionItem.toActionData(taskId: Long, waypointId: Long = 0, taskInventoryId: Long = 0) : ActionData {
    return ActionData(
            taskId,
            waypointId,
            taskInventoryId,
            this,
            UUID.randomUUID().toString(),
            ArrayList<QuestionResult>())
}
