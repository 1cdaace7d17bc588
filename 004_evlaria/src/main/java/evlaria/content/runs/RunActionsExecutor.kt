/*
 * Runs runs-API calls on the network executor and exposes the available runs through one shared
 * LiveData. Reading availableRuns starts a fetch and returns the same LiveData that runs exposes,
 * which later receives a Success or Error result. chooseRun only forwards the id and callback to
 * the API on that executor.
 */
package evlaria.content.runs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.connection.http.api.RunsApi
import evlaria.content.ResultCallback
import evlaria.driver.model.result.AcceptRunResult
import evlaria.driver.model.result.AvailableRunsResult
import evlaria.models.runs.Run
import evlaria.runs.AvailableRunsCallback
import evlaria.util.Executors

internal class RunActionsExecutor(private val api: RunsApi,
                                  private val executors: Executors) : RunActions {

    private val runsLiveData = MutableLiveData<AvailableRunsResult>()

    override val runs: LiveData<AvailableRunsResult>
        get() = runsLiveData

    override fun chooseRun(runId: Long, callback: ResultCallback<AcceptRunResult>) {
        executors.network().execute { api.chooseRun(runId, callback) }
    }

    override val availableRuns: LiveData<AvailableRunsResult>
        get() {

            // Every read of this property queues a new request, so repeated reads start repeated
            // fetches.
            executors.network().execute { api.getAvailableRuns(object : AvailableRunsCallback {
                override fun onAvailableRunsSuccess(runs: List<Run>) {
                    // postValue is used because it may be called from any thread, not only the
                    // main one.
                    runsLiveData.postValue(AvailableRunsResult.Success(runs))
                }

                override fun onAvailableRunsFailure(responseCode: Int, message: String) {
                    runsLiveData.postValue(AvailableRunsResult.Error(responseCode, message))
                }
            }) }

            return runs
        }



}
