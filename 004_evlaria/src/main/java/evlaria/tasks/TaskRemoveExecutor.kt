package evlaria.tasks

/**
 * Removes tasks from the local state.
 */
interface TaskRemoveExecutor {
    fun onTaskRemoved(taskId: Long)
    fun onTasksRemoved(taskIds: Collection<Long>)
}
