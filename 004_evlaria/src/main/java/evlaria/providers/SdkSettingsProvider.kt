package evlaria.providers

import evlaria.customer.SdkSettings

/**
 * Supplies the settings the host started the customer SDK with.
 */
interface SdkSettingsProvider {
    fun getSdkSettings(): SdkSettings
}
