/*
 * Looks up the item's action configuration by actionsConfigurationId, keeps the actions whose task
 * action is supported, and wraps each one with the item. The other queries narrow that set to
 * top-level actions, mandatory ones, or those not yet marked done through isQuestionDone. The
 * user, task and waypoint parameters are passed along, but the filtering shown reads only the
 * item. The callback forms find the task through the task provider and answer right away on the
 * calling thread.
 */
package evlaria.controllers

import evlaria.content.ResultCallback
import evlaria.models.Inventory
import evlaria.models.InventoryItem
import evlaria.models.User
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider

/**
 * The actions configured for inventory items, by the item's actions configuration; an action is
 * left until the driver marked it done on the item.
 */
class InventoryActionsConfigProvider(
    private val configProvider: ConfigProvider,
    private val taskProvider: TaskProvider,
    private val localUserProvider: LocalUserProvider
) : InventoryActionsProvider, InventoryItemActionsProvider {

    override fun getAllInventoryActions(inventoryItem: InventoryItem, task: Task?): Set<InventoryActionItem> {
        // An id with no configuration gives an empty set, so the item has no actions and none
        // remain.
        val config = configProvider.configuration.inventoryActionsConfig.get(inventoryItem.actionsConfigurationId)
            ?: return emptySet()
        // toSet merges entries that are equal as InventoryActionItem.
        return config.actions
            .filter { InventoryActionsProvider.isSupported(it.taskAction) }
            .map { InventoryActionItem(it, inventoryItem) }
            .toSet()
    }

    override fun getTopLevelInventoryActions(inventoryItem: InventoryItem, task: Task?): Set<InventoryActionItem> =
        getAllInventoryActions(inventoryItem, task).filter { it.isTopLevel }.toSet()

    override fun getMandatoryInventoryActions(inventoryItem: InventoryItem, task: Task?): Set<InventoryActionItem> =
        getAllInventoryActions(inventoryItem, task).filter { it.rule.isMandatory }.toSet()

    override fun getRemainingMandatoryInventoryActions(user: User?, task: Task?, targetWayPoint: Waypoint?,
                                                       inventoryItem: InventoryItem): Set<InventoryActionItem> =
        getMandatoryInventoryActions(inventoryItem, task).filter { !inventoryItem.isQuestionDone(it.id) }.toSet()

    override fun getRemainingInventoryActions(user: User?, task: Task?, targetWayPoint: Waypoint?,
                                              inventoryItem: InventoryItem): Set<InventoryActionItem> =
        getAllInventoryActions(inventoryItem, task).filter { !inventoryItem.isQuestionDone(it.id) }.toSet()

    private fun remainingMandatory(inventory: Inventory): Collection<InventoryActionItem> {
        // Only an InventoryItem carries the task and waypoint ids; any other Inventory gives an
        // empty result.
        val item = inventory as? InventoryItem ?: return emptyList()
        val task = taskProvider.getTaskById(item.taskId)
        // An unknown task id gives a null task, and then a null waypoint; neither affects the
        // result.
        return getRemainingMandatoryInventoryActions(localUserProvider.currentUser, task,
            task?.getWayPointById(item.wayPointId), item)
    }

    override fun getRemainingMandatoryInventoryActions(inventory: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>) {
        callback.onResult(remainingMandatory(inventory))
    }

    override fun getRemainingMandatoryInventoryActions(items: Collection<Inventory>,
                                                       callback: ResultCallback<Map<Inventory, Collection<InventoryActionItem>>>) {
        val result = LinkedHashMap<Inventory, Collection<InventoryActionItem>>()
        // Items with nothing left are left out, so an empty map means every item is done.
        // LinkedHashMap keeps the items in input order.
        items.forEach { item ->
            val remaining = remainingMandatory(item)
            if (remaining.isNotEmpty()) {
                result[item] = remaining
            }
        }
        callback.onResult(result)
    }
}
