package evlaria.content.runs

import androidx.annotation.VisibleForTesting

import evlaria.content.RunDataProvider
import evlaria.location.updates.LocationManager
import evlaria.models.runs.Run

/**
 * Updates data provider with new run changes and performs other custom logic.
 */
class RunsUpdatesHandler(private val runDataProvider: RunDataProvider,
                                  private val locationManager: LocationManager) {

    /**
     * Receives the updated run and updates the location manager accordingly.
     *
     * @param run updated run
     */
    fun handleRunUpdate(run: Run) {
        val oldRun = runDataProvider.getRunById(run.id)
        // saving runs to provider
        runDataProvider.saveRuns(listOf(run))

        if (shouldUpdateLocationConfig(run, oldRun)) {
            locationManager.updateAndStartLocationWithPermissionCheck()
        }
    }

    /**
     * if new Run has measured location config id and different state -
     * true should be returned
     */
    @VisibleForTesting
    fun shouldUpdateLocationConfig(newRun: Run, oldRun: Run?): Boolean {

        // A run without a configuration id never triggers a location update.
        if (newRun.runConfigurationId == null) {
            return false
        }

        // If the run is not known yet, only an active run triggers an update.
        if (oldRun == null) {
            return newRun.state == Run.RunState.ACTIVE
        }

        // For a known run, any change of state triggers an update, in either direction.
        return oldRun.state != newRun.state
    }
}
