/*
 * Defines the single check a clustering rule makes: whether two tasks' waypoints may share one
 * cluster.
 */
package evlaria.controllers.cluster.rules

import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

interface ClusterSplitRule {

    fun isValidForClustering(task: Task, waypoint: Waypoint, otherTask: Task, otherWayPoint: Waypoint):Boolean
}
