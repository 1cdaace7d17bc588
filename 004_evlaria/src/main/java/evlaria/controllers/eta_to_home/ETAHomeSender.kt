/*
 * Contract for starting and stopping repeated ETA-to-home updates.
 */
package evlaria.controllers.eta_to_home

interface ETAHomeSender {
    fun sendETAToHomeIfNeeded()

    fun cancelNextIterationForCalcETA()
}
