/*
 * Applies configuration outcomes to string resources and home state: a successful fetch applies
 * the new configuration, and a failed fetch reapplies the last known one, so both paths share one
 * routine.
 */
package evlaria

import evlaria.configuration.resources.ResourceUpdater
import evlaria.controllers.HomeStateManager
import evlaria.logging.BringgLog
import evlaria.models.configuration.Configuration
import evlaria.models.configuration.ConfigurationConsumer

internal class BringgConfigurationConsumer(
    private val homeStateManager: HomeStateManager,
    private val resourceUpdater: ResourceUpdater
) : ConfigurationConsumer {

  override fun onNewConfigurationSuccess(configuration: Configuration) =
      applyConfiguration(configuration)

  override fun onNewConfigurationFailed(errorCode: Int, lastConfiguration: Configuration) =
      applyConfiguration(lastConfiguration)

  fun applyConfiguration(configuration: Configuration) {
    if (configuration.isRemoteTranslationsEnabled) {
      // Update errors are only logged, so a failed translation download does not stop the home
      // state reset below.
      resourceUpdater.updateStrings(errorLogger = {
        BringgLog.error(TAG, "failed updating translations: ${it.message}")
      })
    } else {
      resourceUpdater.clearStrings()
    }

    homeStateManager.resetHomeStateAfterConfigChange()
  }

  companion object {
    const val TAG = "BringgConfigConsumer"
  }
}
