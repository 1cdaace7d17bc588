/*
 * Carries one task action's state across Android components as a Parcelable: task, waypoint and
 * task inventory ids, the action item, form group and flow UUIDs, and the question results
 * gathered so far. The secondary constructors build it from an inventory action item, from bare
 * ids with defaults, or by copying another instance around a new action item.
 */
package evlaria.actions

import android.os.Parcelable
import evlaria.models.QuestionResult
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskActionItem
import evlaria.util.annotations.Mockable
import java.util.UUID
import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class ActionData @JvmOverloads constructor(
        val taskId: Long,
        val wayPointId: Long,
        val taskInventoryId: Long,
        val actionItem: TaskActionItem,
        var formGroupUUID: String?,
        val flowUUID: String?,
        val questionsResults: ArrayList<QuestionResult>,
        var shareWithCustomer: Boolean = false,
        var note: String? = null
) : Parcelable {

    /**
     * With six arguments this resolves to the id-based constructor below, so formGroupUUID starts
     * as null and shareWithCustomer as false.
     */
    constructor(
        inventoryActionItem: InventoryActionItem,
        flowUUID: String?,
        questionsResults: ArrayList<QuestionResult>
    ): this(
        inventoryActionItem.inventoryItem().taskId,
        inventoryActionItem.inventoryItem().wayPointId,
        inventoryActionItem.inventoryItem().id,
        inventoryActionItem,
        flowUUID,
        questionsResults
    )

    constructor(
            taskId: Long,
            wayPointId: Long,
            taskInventoryId: Long,
            actionItem: TaskActionItem,
            flowUUID: String? = null,
            questionsResults: ArrayList<QuestionResult> = ArrayList()
    ) :
        this(
            taskId,
            wayPointId,
            taskInventoryId,
            actionItem,
            null,
            flowUUID,
            questionsResults,
            false,
            null
        )

    /**
     * The question results list is passed by reference, so results added later through either
     * instance appear in both.
     */
    constructor(taskActionItem: TaskActionItem, actionData: ActionData) : this(
        actionData.taskId,
        actionData.wayPointId,
        actionData.taskInventoryId,
        taskActionItem,
        actionData.formGroupUUID,
        actionData.flowUUID,
        actionData.questionsResults,
        actionData.shareWithCustomer,
        actionData.note
    )

    val actionId: Long
        get() = actionItem.id

    fun addQuestionResult(questionResult: QuestionResult) {
        questionsResults.add(questionResult)
    }

    /**
     * A missing data object, a missing key, or any value other than 1 gives false.
     */
    fun mustAddScanName(): Boolean {
        val data = actionItem.data ?: return false
        return data.optInt("need_add_name_to_scan", 0) == 1
    }

    /**
     * Replaces any existing group UUID with a new random one on every call.
     */
    internal fun generateFormUUID() {
        formGroupUUID = UUID.randomUUID().toString()
    }

    companion object {
        const val WITHOUT_ACTION_ID = 0L
        const val WITHOUT_TASK_INVENTORY_ID = 0L
    }

}
