/*
 * Receives the task when TaskAutomator takes its silent-start-report branch.
 */
package evlaria.tasks.start.autoStart

import evlaria.models.tasks.Task

interface StartTaskReporter {
    fun reportSilentStartTask(task: Task)
}
