/*
 * Collects task actions for every waypoint of a cluster, keeping those with a supported type that
 * pass the caller's filter and the provider's validity check, then passing them through the rule
 * evaluator. Answers from all waypoints are merged into one insertion-ordered set and handed to
 * the callback once every waypoint has answered. Both entry points answer at once with an empty
 * set when the cluster actions feature flag is off.
 */
package evlaria.controllers.task

import evlaria.content.ResultCallback
import evlaria.content.TaskActionRuleEvaluator
import evlaria.controllers.TaskActionsProvider
import evlaria.models.Cluster
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskProvider

class ClusterTaskActionsProvider(val configProvider: ConfigProvider, val taskProvider: TaskProvider) {

    /**
     * Action types outside this set are never offered for a cluster, whatever the configuration or
     * filter says.
     */
    val supportedActions = hashSetOf(TaskAction.ASK_QUESTION, TaskAction.FORM, TaskAction.TAKE_NOTE,
        TaskAction.TAKE_PICTURE, TaskAction.TAKE_SIGNATURE, TaskAction.TAKE_SCAN, TaskAction.COMMENT_ADDRESS,
        TaskAction.TAKE_TIP)

    fun isActionAllowed(
        action:TaskActionItem,
        actionFilter: (action: TaskActionItem) -> Boolean,
        taskActionsProvider: TaskActionsProvider,
        task: Task, waypoint: Waypoint): Boolean {

        // The checks short-circuit in order, so the caller's filter and the provider's validity
        // check run only for supported action types.
        return supportedActions.contains(action.taskAction)
                && actionFilter(action)
                && taskActionsProvider.isValidAction(task, action, waypoint)
    }


    /**
     * 1. Get Actions for all tasks (apply rules)
     * 2. Remove duplicated actions
     * 3. Filter with configuration
     */
    fun getAllActionsWithUpdatedRules(clusterArea: ClusterArea,
                                      taskActionsProvider: TaskActionsProvider,
                                      callback: ResultCallback<Collection<TaskActionItem>>,
                                      actionItemFilter: (action: TaskActionItem)->Boolean)
    {
        // With the feature off the callback still fires, with an empty set, so callers always get
        // an answer.
        if (!configProvider.configuration.featureFlags.supportClusterActions)
            return callback.onResult(emptySet())

        // LinkedHashSet keeps first-seen order across waypoints and drops actions that compare
        // equal, which is the deduplication step listed above.
        val result = LinkedHashSet<TaskActionItem>()

        // A smart cast: a ClusterArea that is not a Cluster throws ClassCastException here, before
        // any callback fires.
        clusterArea as Cluster
        // the callback fires once every waypoint has reported its actions
        var remaining = clusterArea.wayPoints.size
        if (remaining == 0)
            return callback.onResult(result)
        clusterArea.wayPoints.forEach {
            // Skips waypoints whose task or waypoint can no longer be found; they count down too.
            val task = taskProvider.getTaskById(it.taskId)
            val waypoint = task?.getWayPointById(it.id)
            if (task == null || waypoint == null) {
                if (--remaining <= 0) callback.onResult(result)
                return@forEach
            }

            val actions = ArrayList<TaskActionItem>()
            // Configuration actions are looked up per task, then checked against this specific
            // waypoint.
            taskActionsProvider.getActionsByConfiguration(task).forEach {
                if (isActionAllowed(it, actionItemFilter, taskActionsProvider, task,waypoint))
                    actions.add(it)
            }

            TaskActionRuleEvaluator.applyRuleUpdates(waypoint.taskId, waypoint.id, actions, object: ResultCallback<Collection<TaskActionItem>> {
                override fun onResult(arg: Collection<TaskActionItem>) {
                    result.addAll(arg)
                    // With three waypoints, the third answer takes remaining from 1 to 0 and fires
                    // the callback; earlier answers only add to the result.
                    remaining--
                    if (remaining <= 0)
                        callback.onResult(result)
                }
            })
        }
    }

    /**
     * 1. get remaining actions for all waypoints
     */
    fun getRemainingMandatoryWaypointActions(clusterArea: ClusterArea,
                                             taskActionsProvider: TaskActionsProvider,
                                             callback:ResultCallback<Collection<TaskActionItem>>,
                                             actionItemFilter: (action: TaskActionItem)->Boolean)
    {
        if (!configProvider.configuration.featureFlags.supportClusterActions)
            return callback.onResult(emptySet())

        val result = LinkedHashSet<TaskActionItem>()
        clusterArea as Cluster
        // Same counting as above: skipped waypoints also count down, and an empty cluster
        // fires the callback at once.
        var remaining = clusterArea.wayPoints.size
        if (remaining == 0)
            return callback.onResult(result)
        clusterArea.wayPoints.forEach {
            val task = taskProvider.getTaskById(it.taskId)
            val waypoint = task?.getWayPointById(it.id)
            if (task == null || waypoint == null) {
                if (--remaining <= 0) callback.onResult(result)
                return@forEach
            }
            val actions = ArrayList<TaskActionItem>()
            // Only the waypoint's top-level mandatory actions are collected here, before the same
            // support and filter checks.
            taskActionsProvider.getTopLevelMandatoryActions(waypoint, task).forEach {
                if (isActionAllowed(it, actionItemFilter, taskActionsProvider, task,waypoint))
                    actions.add(it)
            }

            TaskActionRuleEvaluator.applyRuleUpdates(waypoint.taskId, waypoint.id, actions, object: ResultCallback<Collection<TaskActionItem>> {
                override fun onResult(arg: Collection<TaskActionItem>) {
                    val mandatoryActions = ArrayList<TaskActionItem>()
                    arg.forEach {
                        // Mandatory status is read from the evaluated items, so only actions still
                        // marked mandatory after rule updates are kept.
                        if (it.rule.isMandatory()){
                            mandatoryActions.add(it)
                        }
                    }

                    // getRemainingActions narrows the mandatory list for this waypoint and task
                    // before it joins the shared result.
                    result.addAll(taskActionsProvider.getRemainingActions(waypoint, task, mandatoryActions, true))
                    remaining--
                    if (remaining <= 0)
                        callback.onResult(result)
                }
            })
        }
    }
}
