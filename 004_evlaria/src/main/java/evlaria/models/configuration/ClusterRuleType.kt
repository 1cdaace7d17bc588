package evlaria.models.configuration

import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

/**
 * Which waypoints a cluster rule applies to.
 */
enum class ClusterRuleType {
    ALL,
    PICKUP_ONLY,
    DROP_OFF_ONLY;

    fun isApplicable(task: Task, waypoint: Waypoint): Boolean = when (this) {
        ALL -> true
        PICKUP_ONLY -> waypoint.id == task.firstWayPoint?.id
        DROP_OFF_ONLY -> waypoint.id == task.lastWayPoint?.id
    }
}
