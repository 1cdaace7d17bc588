/*
 * Callbacks for the start, success and failure of a configuration request.
 */
package evlaria.configuration

interface ConfigurationRequestListener {

    fun onConfigurationRequestStarted()

    fun onConfigurationRequestSuccess()

    fun onConfigurationRequestFailed()
}
