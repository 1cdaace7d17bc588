/*
 * Reacts to home-region transitions. Leaving home is passed on to a listener set through
 * setOnLeftHomeListener. Getting home starts a task retrieval when the configuration allows
 * pending-task data. Either path logs a warning and stops if the collaborator it needs is missing.
 */
package evlaria.controllers

import evlaria.listeners.OnLeftHomeListener
import evlaria.location.home.HomeStateChangedListener
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskFetcherProvider

/**
 * Will retrieve new tasks and notify listeners if needed
 */
class HomeStateEventCallback(
        private val configProvider: ConfigProvider,
        private val taskFetcherProvider: TaskFetcherProvider) : HomeStateChangedListener {

    /**
     * Stays null until setOnLeftHomeListener is called, and passing null clears it again.
     */
    private var onLeftHomeListener: OnLeftHomeListener? = null

    override fun onLeftHome() {
        if (onLeftHomeListener == null) {
            BringgLog.warn("HomeRegionEventCallback", "can't notify left home, onUserLeftHomeListener was not set")
            return
        }

        onLeftHomeListener?.onUserLeftHome()
    }

    override fun onGotHome() {
        // The configuration is read on every arrival, so a changed setting applies from the next
        // event.
        if (configProvider.configuration.allowGettingPendingTasksData()) {
            // The fetcher is looked up from the provider each time instead of being cached, so one
            // set later is still picked up.
            val taskFetcher = taskFetcherProvider.taskFetcher
            if (taskFetcher == null) {
                BringgLog.warn("HomeRegionEventCallback",
                        "can't fetch tasks on got home, taskFetcher was not set")
                return
            }

            taskFetcher.retrieveTasksIfAllowed()
        }
    }

    fun setOnLeftHomeListener(onLeftHomeListener: OnLeftHomeListener?) {
        this.onLeftHomeListener = onLeftHomeListener
    }

    companion object
}
