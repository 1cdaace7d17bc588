/*
 * Holds the identifiers and flags that describe one driver action, with a fluent Builder whose
 * setters each store a value and return the same Builder, so calls can chain before build(). Any
 * id left unset stays 0, shareWithCustomer stays false and both UUIDs stay null. The Builder has
 * no setter for questionsResults, so build() always starts it as a new empty list.
 */
package evlaria.driver.actions

import evlaria.models.QuestionResult

/**
 * Data structure used to create a driver action
 */
data class DriverActionData(
    val actionId: Long,
    val taskId: Long,
    val wayPointId: Long,
    val inventoryItemId: Long,
    val shareWithCustomer: Boolean,
    val questionsResults: ArrayList<QuestionResult>,
    val flowUUID: String?,
    val groupUUID: String?,
){
    class Builder{
        var actionId: Long = 0
        var taskId: Long = 0
        var waypointId: Long = 0
        var inventoryItemId: Long = 0
        var shareWithCustomer: Boolean = false
        var flowUUID: String? = null
        var groupUUID: String? = null

        fun actionId(actionId: Long): Builder{
            this.actionId = actionId
            return this
        }

        fun taskId(taskId: Long): Builder{
            this.taskId = taskId
            return this
        }

        fun waypointId(waypointId: Long): Builder{
            this.waypointId = waypointId
            return this
        }

        fun inventoryItemId(inventoryItemId: Long): Builder{
            this.inventoryItemId = inventoryItemId
            return this
        }

        fun shareWithCustomer(shareWithCustomer: Boolean): Builder{
            this.shareWithCustomer = shareWithCustomer
            return this
        }

        fun flowUUID(flowUUID: String): Builder{
            this.flowUUID = flowUUID
            return this
        }

        fun groupUUID(groupUUID: String): Builder{
            this.groupUUID = groupUUID
            return this
        }

        /**
         * Arguments are positional, so the Builder's waypointId lands in wayPointId. Reordering
         * the constructor's Long parameters would silently swap ids without any compile error.
         */
        fun build(): DriverActionData {
            return DriverActionData(
                actionId, taskId, waypointId, inventoryItemId,
                shareWithCustomer, arrayListOf(), flowUUID, groupUUID
            )
        }
    }
}
