package evlaria.tasks.cluster

import evlaria.models.tasks.Waypoint

/** A cluster's item is one of its waypoints. */
internal typealias Item = Waypoint
