package evlaria.tasks.start

import android.os.Parcelable
import evlaria.models.configuration.TaskActionItem
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize
import java.util.Date

@Mockable
@Parcelize
data class StartTaskResult(
    val result: Result,
    val mandatoryActions: List<TaskActionItem> = emptyList(),
    val actionsToBeShownBeforeStartTask: List<TaskActionItem> = emptyList(),
    val allActions: List<TaskActionItem> = emptyList(),
    val plannedStartTime: Date? = null,
    // in case result is FAILED_TASK_WITH_HIGHER_PRIORITY_FOUND, this field will contain top priority task id that blocks
    // start of current task
    val higherPriorityTaskId: Long? = null,
    // in case result is FAILED_IS_LINKED_TASK_AND_PREVIOUS_NOT_COMPLETED, this field will contain the id of
    // the task that need to be complete before this task will have the opportunity to be started at all
    val linkedNotCompletedTaskId: Long? = null,
) : Parcelable {

    /**
     * Builds a result with no actions and no ids, which suits failures that need no extra data.
     */
    constructor(result: Result) : this(result, emptyList())

    /**
     * Only top-level items are kept, and mandatory ones come from allActions, not from
     * actionsToShow, so a mandatory action missing from actionsToShow still blocks success.
     */
    constructor(
        result: Result,
        allActions: Collection<TaskActionItem>,
        actionsToShow: Collection<TaskActionItem>,
    ): this(
        result = result,
        mandatoryActions = allActions.filter { it.isTopLevel && it.rule.isMandatory },
        actionsToBeShownBeforeStartTask = actionsToShow.filter { it.isTopLevel },
        allActions = allActions.filter { it.isTopLevel },
    )

    /**
     * The outer result succeeds only when the result succeeds and no top-level actions are left to
     * show or to complete first, so a SUCCESS result with pending mandatory actions still returns
     * false.
     */
    fun success(): Boolean =
        actionsToBeShownBeforeStartTask.isEmpty()
                && mandatoryActions.isEmpty()
                && result.success()



    enum class Result {
        // delivery task started
        SUCCESS,

        // some order can't be start unless user is logged in
        FAILED_USER_IS_NOT_LOGGED_IN,

        // some order can't be started unless user is in online mode
        FAILED_USER_IS_NOT_ON_SHIFT,

        // user is trying to start a task that doesn't exist locally on this device
        FAILED_TASK_NOT_FOUND_LOCALLY,

        // some order can't be start at its time
        FAILED_IS_FUTURE,

        // task can't be started because the previous task in delivery chain isn't completed
        FAILED_IS_LINKED_TASK_AND_PREVIOUS_NOT_COMPLETED,

        FAILED_EARLY_FOR_START_TASK,
        FAILED_TASK_WITH_HIGHER_PRIORITY_FOUND,
        FAILED_TASK_WITH_HAS_MANDATORY_START_ACTIONS,
        FAILED_TASK_IS_DONE,
        FAILED_TASK_ALREADY_STARTED,
        FAILED_MUST_SELECT_USER_ACTIVITY_TYPE_BEFORE_START_TASK,
        FAILED_TASK_START_ACTIONS_NOT_SHOWN,
        FAILED_TASK_FETCHING_FAILED,
        FAILED_TASK_IS_NOT_ACCEPTED,
        FAILED_USER_NOT_LOGGED_IN_TO_BRINGG,
        FAILED_USER_NOT_ONLINE;

        // A task that is already started also counts as success, so starting it again is not
        // treated as a failure.
        fun success(): Boolean = this == SUCCESS || this == FAILED_TASK_ALREADY_STARTED
    }
}
