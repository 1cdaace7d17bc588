package evlaria.driver.model.result

/** The id of a task, as the result maps key it. */
typealias TaskId = Long

/** The id of a waypoint, as the result maps key it. */
typealias WaypointId = Long
