/*
 * Fetches the endpoint configuration for the stored environment on the network executor and saves
 * a non-null result into the environment store under that environment. A null response or any
 * exception is only logged, and the listener is told in every case once the attempt ends, on the
 * network thread.
 */
package evlaria.account

import evlaria.connection.http.api.BringgRestApi
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.util.Executors
import evlaria.util.Utils

class EndPointConfigFetcher(
    private val api: BringgRestApi,
    private val environmentStore: EnvironmentStore,
    private val executors: Executors
) {

    fun refreshEndpointConfiguration(endPointChangeListener: EndPointChangeListener) {
        // Read on the calling thread before dispatch, so the request and the store update both use
        // this same environment.
        val environment = environmentStore.environment
        executors.network().execute {

            try {
                val endPointConfiguration = api.getEndPointConfiguration(environment.value)

                if(endPointConfiguration != null) {
                    environmentStore.updateEnvironmentConfig(environment, endPointConfiguration)
                    BringgLog.info(
                        LogTag.LOGIN,
                        "got endpoint config=$endPointConfiguration"
                    )
                } else {
                    BringgLog.error(
                        TAG,
                        "no response when refreshing endPointConfiguration from remote, environment=$environment"
                    )
                }
            } catch (e: Exception) {
                BringgLog.error(
                    TAG,
                    "error refreshing endPointConfiguration from remote\n ${e.message}\n${Utils.stackTraceToString(
                        e
                    )}"
                )
            } finally {
                // In finally, so a failed or empty fetch still releases the listener.
                endPointChangeListener.onEndpointSaved()
            }
        }
    }

    companion object {
        private const val TAG = "EndPointConfigFetcher"
    }
}
