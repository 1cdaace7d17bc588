/*
 * Exposes a current region name and a call that advances it, reporting a Boolean.
 */
package evlaria.account

internal interface SwitchRegionProvider {
    val region: String
    fun switchToNextRegion(): Boolean
}
