package evlaria.models.tasks

/**
 * How many tasks wait for the driver: open, available to grab, and planned for later.
 */
data class PendingTasksData(val openTasks: Int, val availableTasks: Int, val futureTasks: Int)
