/*
 * Takes a one-time snapshot of activity, timing and location values from a
 * LockScreenEventDataProvider, along with the trigger string. Each property is read in its
 * initializer, so later changes in the provider are not seen. lastLocation holds whatever Location
 * reference the provider returned, or null.
 */
package evlaria.analytics.events.lock_screen

import android.location.Location

class LockScreenEventData(
    provider: LockScreenEventDataProvider,
        val triggeredBy: String?
) {
    val currentActivity: Int = provider.currentUserActivity

    val currentActivityConfidence: Int = provider.currentActivityConfidenceLevel

    val previousActivity: Int = provider.previousActivity

    val previousActivityConfidence: Int = provider.previousActivityConfidenceLevel

    @Suppress("unused")
    val lastMovingActivity: Int = provider.lastMovingActivity

    val lastTimeActivityChanged: Long = provider.lastTimeActivityChanged

    @Suppress("unused")
    val lastTimeMovingActivityChanged: Long = provider.lastTimeMovingActivityChanged

    val timePreviousActivityChanged: Long = provider.timeOfPreviousActivityChange

    val lastLocation: Location? = provider.lastLocation
}
