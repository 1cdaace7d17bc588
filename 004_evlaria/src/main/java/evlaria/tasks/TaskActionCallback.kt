package evlaria.tasks

/**
 * Receives the outcome of a task action; a failure carries the numeric error code.
 */
interface TaskActionCallback {
    fun onActionDone()
    fun onActionFailed(errorCode: Int)
}
