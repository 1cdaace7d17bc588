package evlaria.notifications

/**
 * Told when a task leaves the local task list.
 */
fun interface OnTaskRemovedListener {
    fun onTaskRemoved(taskId: Long)
}
