/*
 * Fetches one page of task history and keeps only the tasks that are done. For tasks whose
 * retention time has run out under the statistics config, it removes customer contact data. The
 * returned Task objects are changed in place, and a null response gives an empty list.
 */
package evlaria.history

import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import java.util.concurrent.TimeUnit

public open class TaskHistoryInteractor(
    private val api: TasksHistoryApi,
    private val configurationProvider: ConfigProvider,
) {
    open fun getHistoryTasks(shiftId: Long?, page: Int): List<Task> =
        api.getTasksHistory(shiftId, page)?.filter(Task::isDone)?.also { tasks ->
            tasks.forEach { task ->
                val shouldClearData =
                    if (configurationProvider.configuration.statisticsConfig.shouldDeleteCustomerDataImmediate()) {
                        true
                    } else {
                        // Example: a task whose endTime was 30 hours ago gives 30, and with
                        // hoursToSaveCustomerData set to 24 its data is cleared. toHours
                        // truncates, so 23h59m counts as 23.
                        val timeFromTaskEnd =
                            TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - task.endTime)
                        timeFromTaskEnd >= configurationProvider.configuration.statisticsConfig.hoursToSaveCustomerData
                    }

                // Clearing nulls the task's customer and, on every waypoint, the customer too.
                // Phone and email are set to "" rather than null, and the extra customers become
                // an empty list.
                if (shouldClearData) {
                    task.customer = null
                    task.wayPoints.forEach { waypoint ->
                        waypoint.customer = null
                        waypoint.phone = ""
                        waypoint.email = ""
                        waypoint.extraCustomers = arrayListOf()
                    }
                }
            }
        } ?: emptyList()
}
