/*
 * Wraps either a driver start result or an auto-start outcome.
 */
package evlaria.tasks.start

sealed class TaskStartResult {
    class Start(val value: evlaria.driver.model.result.TaskStartResult): TaskStartResult()
    class AutoStart(val value: AutoStartTaskResult): TaskStartResult()
}
