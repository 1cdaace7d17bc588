/*
 * Contract for fetching one page of task history, which can be narrowed to one shift, together
 * with the endpoint path and its query parameter names.
 */
package evlaria.history

import evlaria.models.tasks.Task

interface TasksHistoryApi {
    fun getTasksHistory(shiftId: Long?, page: Int): List<Task>?

    companion object {
        /******** api paths ********/
        const val TASKS_PAGE_API_PATH = "/tasks"
        const val PARAMETER_PAGE = "page"
        const val PARAMETER_SHIFT_ID = "shift_id"
    }
}
