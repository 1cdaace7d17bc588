/*
 * Sends the driver's travel time to the merchant location while the driver is on shift, in no
 * home, and has no tasks in the listed statuses, for up to MAX_ITERATIONS rounds. Each round reads
 * the last location, asks the API for a distance matrix on the network executor, and posts
 * duration and distance to the server. On success it schedules the next round on a Timer. The
 * cancelled flag and timer are shared under the instance lock, so cancelNextIterationForCalcETA
 * stops further rounds until sendETAToHomeIfNeeded clears the flag.
 */
package evlaria.controllers.eta_to_home

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import evlaria.connection.NetworkBackgroundExecutor
import evlaria.connection.http.api.ETAApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.connection.http.models.DistanceMatrix
import evlaria.controllers.LastLocationProvider
import evlaria.location.home.HomeStateProvider
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.annotations.Mockable

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

@Mockable
open class ETAToHomeManager(
    val configProvider: ConfigProvider,
    val taskProvider: TaskProvider,
    val shiftStateProvider: ShiftStateProvider,
    val homeStateManager: HomeStateProvider,
    val lastLocationProvider: LastLocationProvider,
    val api: ETAApi,
    val executor: NetworkBackgroundExecutor
) : ETAHomeSender {
    /**
     * Nullable because cancelling discards it. A cancelled java.util.Timer rejects new tasks, so
     * scheduling makes a fresh one.
     */
    @VisibleForTesting
    var timer: Timer? = Timer()

    /**
     * Checked before scheduling, so a request that finishes after cancellation starts no new
     * round.
     */
    private var cancelled = false

    override fun cancelNextIterationForCalcETA() {
        synchronized(this) {
            cancelled = true
            timer?.cancel()
            timer = null
        }
    }

    override fun sendETAToHomeIfNeeded() {
        if (shouldSendETAToHome()) {
            // Cleared only after the checks pass, so a refused call leaves an earlier cancellation
            // in force.
            synchronized(this) { cancelled = false }
            calcAndSendETAToHome(FIRST_ITERATION_COUNT)
        }
    }

    @VisibleForTesting
    open fun sendETAToHomeIfNeeded(iterationCount: Int) {
        if (shouldSendETAToHome(iterationCount)) {
            calcAndSendETAToHome(iterationCount)
        }
    }

    @VisibleForTesting
    open fun shouldSendETAToHome(): Boolean {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(TAG, "shouldSendETAToHome: user is off shift")
            return false
        }

        val configuration = configProvider.configuration
        if (!configuration.isEtaToHomeEnabled) {
            BringgLog.info(TAG, "shouldSendETAToHome: configuration is disabled")
            return false
        }

        if (homeStateManager.isInAnyHome) {
            BringgLog.info(TAG, "shouldSendETAToHome: user is not in home")
            return false
        }

        // status codes of tasks the driver is still working on
        val taskList = taskProvider.getTasksByStatus(6, 3, 2)
        if (!taskList.isEmpty()) {
            BringgLog.info(TAG, "shouldSendETAToHome: task list is not empty")
            return false
        }

        return true
    }

    @VisibleForTesting
    open fun shouldSendETAToHome(iterationCount: Int): Boolean {
        // With MAX_ITERATIONS 4, iterations 0 to 3 run and the call for 4 is refused.
        if (iterationCount >= MAX_ITERATIONS) {
            BringgLog.info(TAG, "shouldSendETAToHome: max iterations reached = $iterationCount")
            return false
        }
        return shouldSendETAToHome()
    }

    @VisibleForTesting
    open fun calcAndSendETAToHome(iterationCount: Int) {
        val configuration = configProvider.configuration
        val merchant = configuration.merchant
        if (merchant == null) {
            BringgLog.error(TAG, "merchant is null")
            return
        }
        val destLat = merchant.lat
        val destLng = merchant.lng

        val lastLocation = lastLocationProvider.lastLocation
        if (lastLocation == null) {
            BringgLog.error(TAG, "last location is null")
            return
        }
        val srcLat = lastLocation.latitude
        val srcLng = lastLocation.longitude

        // Location is read on the caller's thread; the API calls run on the executor.
        executor.executeNetworkRequest(Runnable {
            val distanceMatrix = api.calcETAToDestination(srcLat, srcLng, destLat, destLng)
            if (distanceMatrix == null) {
                BringgLog.error(TAG, "failed to obtain distance matrix")
            } else {
                BringgLog.info(TAG, "duration: " + distanceMatrix.duration + "; iteration: " + iterationCount)
                // True only for iteration 3, the last permitted round.
                sendETAToHome(distanceMatrix, iterationCount == (MAX_ITERATIONS - 1), iterationCount)
            }
        })
    }

    @VisibleForTesting
    @WorkerThread
    open fun sendETAToHome(distanceMatrix: DistanceMatrix, isLastUpdate: Boolean, iterationCount: Int) {
        api.sendETAToHome(distanceMatrix.duration, distanceMatrix.distance, distanceMatrix.json, isLastUpdate, object : ResponseCallback {
            override fun onSuccess(jsonObject: JSONObject) {
                // Example: a duration of 600 becomes a delay of 600000 ms, so the first follow-up
                // waits about the estimated travel time.
                val periodMs = if (iterationCount == FIRST_ITERATION_COUNT) {
                    distanceMatrix.duration * 1000
                } else {
                    TIMER_INTERVAL
                }
                startTimerForNextETACalculation(iterationCount, periodMs)
            }

            override fun onError(statusCode: Int, responseCode: Int, message: String) {
                // No next round is scheduled here, so an error ends the chain.
                BringgLog.error(TAG, "sendETAToHome: statusCode $statusCode, responseCode: $responseCode, message: $message")
            }
        })
    }

    @VisibleForTesting
    open fun startTimerForNextETACalculation(iterationCount: Int, delay: Long) {
        synchronized(this) {
            // Shares the lock with cancelling, so a racing cancel either blocks this scheduling or
            // cancels the task just scheduled.
            if (cancelled) {
                return
            }
            if (timer == null) {
                timer = Timer()
            }
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    sendETAToHomeIfNeeded(iterationCount + 1)
                }
            }, delay)
        }

    }

    companion object {
        const val TAG = "ETAToHomeManager"
        /**
         * Five minutes in milliseconds.
         */
        const val TIMER_INTERVAL = 5 * 60 * 1000L

        const val MAX_ITERATIONS = 4
        const val FIRST_ITERATION_COUNT = 0
    }
}
