package evlaria.connection

import evlaria.models.tasks.PendingTasksData
import evlaria.models.tasks.Task
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads tasks out of the server's task responses.
 */
internal class TaskResponseParser {

    /**
     * Each task of the array with the JSON it came from; null when there is no array. Entries
     * without an id are skipped.
     */
    fun parseTasksResponse(tasksArray: JSONArray?): Map<Task, JSONObject>? {
        if (tasksArray == null) {
            return null
        }
        val tasks = LinkedHashMap<Task, JSONObject>()
        for (i in 0 until tasksArray.length()) {
            val taskJson = tasksArray.optJSONObject(i) ?: continue
            val taskId = taskJson.optLong("id")
            if (taskId > 0) {
                tasks[Task(taskId, taskJson)] = taskJson
            }
        }
        return tasks
    }

    /** The counts of tasks the server holds for the driver besides the open ones. */
    fun parsePendingTasksDataResponse(response: JSONObject?): PendingTasksData? {
        if (response == null) {
            return null
        }
        return PendingTasksData(
            response.optInt("open_tasks"),
            response.optInt("available_tasks"),
            response.optInt("future_tasks")
        )
    }

    companion object {
        /** The task of a single-task response: under "task", or the response itself. */
        @JvmStatic
        fun parseTaskResponse(jsonContent: JSONObject?): Pair<Task, JSONObject?>? {
            val taskJson = jsonContent?.optJSONObject("task") ?: jsonContent ?: return null
            val taskId = taskJson.optLong("id")
            if (taskId <= 0) {
                return null
            }
            return Pair(Task(taskId, taskJson), taskJson)
        }
    }
}
