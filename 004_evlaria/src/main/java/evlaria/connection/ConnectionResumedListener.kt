package evlaria.connection

/**
 * Listener for connection resumption
 */
interface ConnectionResumedListener {
    /**
     * Called when network connectivity comes back after being lost.
     */
    fun onNetworkConnectionResumed()
}
