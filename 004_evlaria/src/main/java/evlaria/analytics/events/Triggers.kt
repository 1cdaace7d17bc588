package evlaria.analytics.events

/**
 * What made an analytics event happen.
 */
object Triggers {
    const val AUTOMATIC = 0
    const val MANUAL = 1
}
