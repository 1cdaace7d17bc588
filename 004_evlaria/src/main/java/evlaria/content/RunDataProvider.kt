package evlaria.content

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.connection.http.api.RunsApi
import evlaria.db.RunStorage
import evlaria.logging.BringgLog
import evlaria.models.runs.Run
import evlaria.providers.ConfigProvider
import evlaria.runs.AvailableRunsCallback
import evlaria.util.Executors
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the runs the driver's tasks belong to: those in storage, and for runs not stored yet, the
 * server's list of the driver's runs.
 */
class RunDataProvider(
    @Suppress("unused") configProvider: ConfigProvider,
    private val runStorage: RunStorage,
    private val runsApi: RunsApi,
    private val executors: Executors
) {
    private val logTag = "RunDataProvider"
    private val runsById = ConcurrentHashMap<Long, Run>()
    private val runsLiveData = MutableLiveData<Collection<Run>>(emptyList())

    val runs: LiveData<Collection<Run>> get() = runsLiveData

    fun getRunById(runId: Long): Run? = runsById[runId]

    /** Keeps and stores the given runs, replacing older versions of them. */
    fun saveRuns(runs: Collection<Run>) {
        runs.forEach { runsById[it.id] = it }
        runsLiveData.postValue(runsById.values.toList())
        executors.disk().execute { runStorage.saveRuns(runs) }
    }

    /**
     * Keeps only the runs of the given ids (0 is no run), loading the ones not held yet.
     */
    fun syncRuns(runIds: Collection<Long>) {
        val ids = runIds.filter { it > 0 }.toHashSet()
        runsById.keys.retainAll(ids)
        val missingIds = ids.filter { !runsById.containsKey(it) }
        if (missingIds.isEmpty()) {
            runsLiveData.postValue(runsById.values.toList())
            return
        }
        executors.disk().execute {
            runStorage.getRunsByIds(missingIds).forEach { runsById[it.id] = it }
            val notStored = missingIds.filter { !runsById.containsKey(it) }.toHashSet()
            runsLiveData.postValue(runsById.values.toList())
            if (notStored.isNotEmpty()) {
                fetchRuns(notStored)
            }
        }
    }

    private fun fetchRuns(runIds: Set<Long>) {
        executors.network().execute {
            runsApi.getAvailableRuns(object : AvailableRunsCallback {
                override fun onAvailableRunsSuccess(runs: List<Run>) {
                    saveRuns(runs.filter { runIds.contains(it.id) })
                }

                override fun onAvailableRunsFailure(responseCode: Int, message: String) {
                    BringgLog.error(logTag, "can't load runs $runIds, responseCode=$responseCode, message=$message")
                }
            })
        }
    }

    fun clear() {
        runsById.clear()
        runsLiveData.postValue(emptyList())
    }
}
