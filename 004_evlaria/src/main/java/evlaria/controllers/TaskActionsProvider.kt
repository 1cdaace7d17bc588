package evlaria.controllers

import evlaria.content.ResultCallback
import evlaria.content.TaskActionRuleEvaluator
import evlaria.models.Cluster
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActionsExecutor
import evlaria.util.annotations.Mockable

/**
 * The actions a waypoint offers the driver: the task's own actions, else those of its task
 * configuration, its tag, or the merchant's defaults; kept to the waypoints they are meant for,
 * with dynamic rules resolved by [TaskActionRuleEvaluator].
 */
@Mockable
class TaskActionsProvider(private val configProvider: ConfigProvider) {

    /** As the SDK client builds it (it passes itself, a local user provider, too); the user plays no part here. */
    constructor(configProvider: ConfigProvider, @Suppress("UNUSED_PARAMETER") localUserProvider: LocalUserProvider) :
        this(configProvider)

    /** Over a task provider; the waypoint lookups take theirs per call ([getWaypointsForAction]). */
    constructor(configProvider: ConfigProvider, @Suppress("UNUSED_PARAMETER") taskProvider: TaskProvider) :
        this(configProvider)

    /** The actions configured for the task, before their waypoint and rule checks. */
    fun getActionsByConfiguration(task: Task): Collection<TaskActionItem> {
        val configuration = configProvider.configuration
        val actions = when {
            task.actions.isNotEmpty() -> task.actions
            configuration.taskActionsConfig.get(task.taskConfigurationId) != null ->
                configuration.taskActionsConfig.get(task.taskConfigurationId)!!.actions
            configuration.tagActionsConfig.get(task.tagId) != null ->
                configuration.tagActionsConfig.get(task.tagId)!!.actions
            else -> configuration.taskActions
        }
        return actions.filter { it.taskTypeId == null || it.taskTypeId == task.taskTypeId }
    }

    /** Whether the action is meant for this waypoint of the task, and for the driver. */
    fun isValidAction(task: Task, action: TaskActionItem, waypoint: Waypoint): Boolean {
        if (!action.isOwnerTypeDriver()) {
            return false
        }
        return when (action.wayPointType) {
            TaskActionItem.WAY_POINT_TYPE_FIRST_WAY_POINT -> task.isFirst(waypoint.id)
            TaskActionItem.WAY_POINT_TYPE_LAST_WAY_POINT -> task.isLast(waypoint.id)
            TaskActionItem.WAY_POINT_TYPE_CUSTOMER_WAY_POINT -> waypoint.customerId > 0
            TaskActionItem.WAY_POINT_TYPE_WAREHOUSE_WAY_POINT -> waypoint.customerId <= 0
            else -> true
        }
    }

    private fun getWaypointActions(waypoint: Waypoint, task: Task): List<TaskActionItem> =
        getActionsByConfiguration(task).filter { isValidAction(task, it, waypoint) }

    /** The waypoint's top-level actions, mandatory ones by their configured rule. */
    fun getTopLevelMandatoryActions(waypoint: Waypoint, task: Task): Collection<TaskActionItem> =
        getWaypointActions(waypoint, task).filter { it.isTopLevel && (it.rule.isMandatory || it.isDynamic()) }

    /** The waypoint's top-level actions, with dynamic rules resolved. */
    fun getTopLevelActions(waypoint: Waypoint, task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
        val actions = getWaypointActions(waypoint, task).filter { it.isTopLevel }
        TaskActionRuleEvaluator.applyRuleUpdates(task.id, waypoint.id, actions, callback)
    }

    /**
     * The given actions not done yet at the waypoint; with onlyAllowed, only those its rule lets
     * the driver do now.
     */
    fun getRemainingActions(waypoint: Waypoint, task: Task, actions: Collection<TaskActionItem>,
                            onlyAllowed: Boolean): List<TaskActionItem> {
        val doneIds = waypoint.doneQuestions.map { it.questionId }.toHashSet()
        return actions.filter {
            !doneIds.contains(it.id) && (!onlyAllowed || NoteActionsExecutor.isAllowed(it.rule, task, waypoint))
        }
    }

    /** The mandatory actions left before the waypoint can be left. */
    fun getRemainingMandatoryWaypointActions(waypoint: Waypoint, task: Task, callback: ResultCallback<Collection<TaskActionItem>>) {
        getTopLevelActions(waypoint, task, ResultCallback { actions ->
            callback.onResult(getRemainingActions(waypoint, task, actions.filter { it.rule.isMandatory }, true))
        })
    }

    /** The waypoints of the cluster (with their tasks) that offer the action. */
    fun getWaypointsForAction(taskProvider: TaskProvider, clusterArea: ClusterArea, action: TaskActionItem,
                              callback: ResultCallback<Map<Waypoint, Task>>) {
        val result = LinkedHashMap<Waypoint, Task>()
        for (clusterWaypoint in (clusterArea as Cluster).wayPoints) {
            val task = taskProvider.getTaskById(clusterWaypoint.taskId) ?: continue
            val waypoint = task.getWayPointById(clusterWaypoint.id) ?: continue
            if (getWaypointActions(waypoint, task).any { it.id == action.id }) {
                result[waypoint] = task
            }
        }
        callback.onResult(result)
    }
}
