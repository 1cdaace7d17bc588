/*
 * Contract for resetting home-state tracking after a configuration change.
 */
package evlaria.controllers

interface HomeStateManager {
    fun resetHomeStateAfterConfigChange()
}
