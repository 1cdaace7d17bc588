/*
 * Keeps the current region in the EnvironmentStore, tells registered listeners about each change,
 * and steps through server configurations when login fails in a region. On construction the
 * endpoint provider is registered and the stored region, or the store's default when empty, is
 * reapplied. switchToNextRegion and onLoginAttemptDone share triedRegions: each switch marks the
 * current region as tried, and a finished login attempt clears the set.
 */
package evlaria.controllers.env

import evlaria.account.EndPointConfigProvider
import evlaria.account.EnvironmentRegionSetter
import evlaria.account.EnvironmentStore
import evlaria.account.LoginAttemptListener
import evlaria.account.RegionChangedListener
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.providers.RegionProvider
import evlaria.util.annotations.Mockable
import evlaria.util.ext.isNullOrEmpty

@Mockable
open class EnvironmentManager(
    private val environmentStore: EnvironmentStore,
    private val endPointProvider: EndPointConfigProvider
) : EnvironmentRegionSetter, LoginAttemptListener, RegionProvider {
    private val regionListeners: MutableSet<RegionChangedListener> = mutableSetOf()
    /**
     * Regions already used in the current login attempt, cleared only by onLoginAttemptDone.
     */
    private val triedRegions: MutableSet<String> = mutableSetOf()

    init {
        addRegionChangeListener(endPointProvider)
        setRegion(getRegion().run { if (isNullOrEmpty()) environmentStore.defaultRegion else this })
    }

    override fun setRegion(region: String) {
        if (region.isNullOrEmpty()) {
            BringgLog.error(TAG, "failed to onRegionChanged, region is empty")
            return
        }
        BringgLog.info(LogTag.LOGIN, "region change - from ${environmentStore.region} to $region")
        environmentStore.saveRegion(region)
        regionListeners.forEach {
            it.onRegionChanged(region)
        }
    }

    override fun onLoginAttemptDone() {
        triedRegions.clear()
    }

    override fun getRegion(): String {
        return environmentStore.getRegion()
    }

    override fun switchToNextRegion(): String? {
        // Example: with configurations A, B, C and current region A, calls return B, then C, then
        // null until the set is cleared.
        triedRegions.add(getRegion())

        val nextServerConfig = endPointProvider.getEnvironmentConfig().serverConfigurations.firstOrNull {
            !triedRegions.contains(it.region)
        }

        return if (nextServerConfig != null) {
            val nextRegion = nextServerConfig.region
            setRegion(nextRegion)
            nextRegion
        } else {
            null
        }
    }

    fun addRegionChangeListener(listener: RegionChangedListener) {
        regionListeners += listener
        // A new listener gets the current region at once instead of waiting for the next change.
        listener.onRegionChanged(getRegion())
    }

    companion object {
        const val TAG = "EnvironmentManager"
    }
}
