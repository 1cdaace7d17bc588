package evlaria.models

import evlaria.models.tasks.Task

/**
 * The driver's tasks and breaks as one snapshot.
 */
data class TasksAndBreaks(val tasks: List<Task>, val breaks: List<Break>) {
    val taskMap: Map<Long, Task> by lazy { tasks.associateBy { it.id } }

    /** The tasks and breaks of each run, by run id. */
    val tasksAndBreaksByRunId: Map<Long, TasksAndBreaks> by lazy {
        (tasks.map { it.runId } + breaks.map { it.runId }).distinct().associateWith { runId ->
            TasksAndBreaks(tasks.filter { it.runId == runId }, breaks.filter { it.runId == runId })
        }
    }

    fun containsTask(id: Long): Boolean = taskMap.containsKey(id)
}
