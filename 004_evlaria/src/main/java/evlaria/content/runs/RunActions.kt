package evlaria.content.runs

import androidx.lifecycle.LiveData

import evlaria.content.ResultCallback
import evlaria.driver.model.result.AcceptRunResult
import evlaria.driver.model.result.AvailableRunsResult

interface RunActions {


    /**
     * Reading this only returns the LiveData and never starts a request.
     */
    val runs: LiveData<AvailableRunsResult>


    // This method will execute network request.
    // Result will be dispatched to the runs livedata.
    val availableRuns: LiveData<AvailableRunsResult>


    /**
     * The result goes to the callback, not to the runs LiveData.
     */
    fun chooseRun(runId: Long, callback: ResultCallback<AcceptRunResult>)
}
