/*
 * Outcomes of an automatic start attempt: two success kinds, the rest failure reasons.
 */
package evlaria.tasks.start

enum class AutoStartTaskResult {
    SUCCESS_SUGGEST_NEXT_TASK,
    SUCCESS_TRY_REPORT_SILENT_START,

    FAILED_NEXT_TASK_NOT_FOUND,
    FAILED_INVALID_STATUS,
    FAILED_NEXT_TASK_IS_CLUSTER,
    FAILED_HAS_STARTED_TASKS,
    FAILED_NO_TASKS,
    FAILED_AUTO_START_NEXT_TASK
}
