/*
 * Defines the queries for which inventory actions apply to an item, optionally within a task: the
 * full set, the top-level ones, the mandatory ones, and those still remaining for a user at a
 * target waypoint. A companion holds the fixed set of task actions that this interface treats as
 * inventory actions. Every query returns a set, so no action appears twice.
 */
package evlaria.controllers

import evlaria.models.InventoryItem
import evlaria.models.User
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskAction
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

interface InventoryActionsProvider {

    companion object {
        val supportedActions: Set<TaskAction> = setOf(TaskAction.FORM, TaskAction.TAKE_PICTURE, TaskAction.ASK_QUESTION,
                TaskAction.TAKE_NOTE, TaskAction.TAKE_SIGNATURE, TaskAction.REJECT_INVENTORY, TaskAction.TAKE_SCAN)

        /**
         * A null action is never in the set, so this returns false for it.
         */
        fun isSupported(taskAction: TaskAction?): Boolean {
            return supportedActions.contains(taskAction)
        }
    }

    fun getAllInventoryActions(inventoryItem: InventoryItem, task: Task?): Set<InventoryActionItem>
    fun getTopLevelInventoryActions(inventoryItem: InventoryItem, task: Task?): Set<InventoryActionItem>

    fun getMandatoryInventoryActions(inventoryItem: InventoryItem, task: Task?): Set<InventoryActionItem>
    /**
     * Unlike the queries above, this one and the next also take the user and waypoint, and all
     * three of those may be null.
     */
    fun getRemainingMandatoryInventoryActions(user: User?, task: Task?, targetWayPoint: Waypoint?,
                                              inventoryItem: InventoryItem): Set<InventoryActionItem>

    fun getRemainingInventoryActions(user: User?, task: Task?, targetWayPoint: Waypoint?,
                                     inventoryItem: InventoryItem): Set<InventoryActionItem>
}
