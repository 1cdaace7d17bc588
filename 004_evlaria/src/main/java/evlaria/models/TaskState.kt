package evlaria.models

/**
 * The active task as the host app observes it; no task when none is active.
 */
data class TaskState(val task: Task? = null)
