/*
 * Source of the current and previous activity state, the change times and the last location that
 * LockScreenEventData reads once, when it is built.
 */
package evlaria.analytics.events.lock_screen

import android.location.Location

interface LockScreenEventDataProvider {

    val currentUserActivity: Int

    val currentActivityConfidenceLevel: Int

    val previousActivity: Int

    val previousActivityConfidenceLevel: Int

    val lastMovingActivity: Int

    val lastTimeActivityChanged: Long

    val lastTimeMovingActivityChanged: Long

    val timeOfPreviousActivityChange: Long

    val lastLocation: Location?
}
