/*
 * Drives periodic task fetching on this handler's looper, using each request type's id as its
 * message code. start stores an interval for the type and posts the code at once. handleMessage
 * fetches open tasks for the open-tasks type and posts the same code again after the stored
 * interval, so the chain lasts until stopPolling removes the interval. The network callbacks
 * record when a request of each type began and when it last ended. getTimeLeftForGetServerResponse
 * turns the start time into the wait that allowedPolling checks. The maps are guarded by the
 * handler's own lock, which handleMessage also takes when it reads an interval.
 */
package evlaria.content.polling

import android.os.Handler
import android.os.Looper
import android.os.Message
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskFetcherProvider
import java.util.concurrent.TimeUnit

/**
 * Polls the server for open tasks while the realtime connection can't deliver them: often when
 * the device is not registered to push, less often when it is. A request counts as on its way
 * until its response, or until [RESPONSE_TIMEOUT_MILLIS] pass.
 */
internal class PollingHandler(
    private val taskFetcherProvider: TaskFetcherProvider,
    private val userStateProvider: PollingUserStateProvider,
    private val configProvider: ConfigProvider,
    looper: Looper
) : Handler(looper), PollingService {

    companion object {
        private const val TAG = "PollingHandler"
        const val RESPONSE_TIMEOUT_MILLIS = 30_000L
    }

    private val intervals = HashMap<PollingRequestType, Long>()
    private val requestStartedAt = HashMap<PollingRequestType, Long>()
    private val lastResponseAt = HashMap<PollingRequestType, Long>()

    override fun handleMessage(msg: Message) {
        // A message whose what matches no request type id is dropped and not rescheduled; only the
        // open-tasks type triggers a fetch, other types just keep their chain going.
        val requestType = PollingRequestType.values().firstOrNull { it.id == msg.what } ?: return
        if (requestType == PollingRequestType.REQUEST_GET_OPEN_TASKS) {
            taskFetcherProvider.taskFetcher.retrieveTasksIfAllowed()
        }
        // A null interval means polling for this type was stopped, so the chain ends here instead
        // of posting again.
        val interval = synchronized(this) { intervals[requestType] }
        if (interval != null) {
            sendEmptyMessageDelayed(requestType.id, interval)
        }
    }

    @Synchronized
    override fun start(requestType: PollingRequestType, isRegisteredToPushService: Boolean) {
        val configuration = configProvider.configuration
        // A device registered to push uses the normal frequency, others the fast one; with a
        // frequency of 60 seconds, for example, the interval becomes 60000 ms.
        val seconds = if (isRegisteredToPushService) {
            configuration.pollingNormalFrequencySeconds
        } else {
            configuration.pollingFastFrequencySeconds.toLong()
        }
        val interval = TimeUnit.SECONDS.toMillis(seconds)
        BringgLog.info(TAG, "start polling $requestType every $interval millis")
        intervals[requestType] = interval
        // Clearing pending messages first keeps a single chain per type; otherwise calling start
        // twice would run two chains and double the rate.
        removeMessages(requestType.id)
        sendEmptyMessage(requestType.id)
    }

    @Synchronized
    override fun stopPolling(requestType: PollingRequestType) {
        intervals.remove(requestType)
        removeMessages(requestType.id)
    }

    @Synchronized
    override fun stopAll() {
        PollingRequestType.values().forEach { stopPolling(it) }
    }

    /**
     * This replaces any pending message of the type with one after delay but leaves the stored
     * interval alone, so once it fires polling goes on at the interval if one is set.
     */
    override fun scheduleDelayedRequest(requestType: PollingRequestType, delay: Long) {
        removeMessages(requestType.id)
        sendEmptyMessageDelayed(requestType.id, delay)
    }

    @Synchronized
    override fun onNetworkRequestStarted(requestType: PollingRequestType) {
        requestStartedAt[requestType] = System.currentTimeMillis()
    }

    @Synchronized
    override fun onNetworkRequestSuccess(requestType: PollingRequestType) {
        requestStartedAt.remove(requestType)
        lastResponseAt[requestType] = System.currentTimeMillis()
    }

    @Synchronized
    override fun onNetworkRequestFailed(requestType: PollingRequestType) {
        requestStartedAt.remove(requestType)
        lastResponseAt[requestType] = System.currentTimeMillis()
    }

    override fun allowedPolling(requestType: PollingRequestType): Boolean {
        // Polling is allowed only for an authenticated user on shift, and only when no request of
        // this type is still inside its response window.
        return userStateProvider.isAuthenticated && userStateProvider.isOnShift &&
                enoughTimePassedFromLastServerResponse(requestType)
    }

    @Synchronized
    override fun enoughTimePassedFromLastServerResponse(requestType: PollingRequestType): Boolean {
        return getTimeLeftForGetServerResponse(requestType) <= 0
    }

    @Synchronized
    override fun getTimeLeftForGetServerResponse(requestType: PollingRequestType): Long {
        // With no recorded start the result is 0, meaning nothing is on its way. A request started
        // 10000 ms ago leaves 30000 - 10000 = 20000 ms; after 35000 ms the result is -5000, and
        // the request counts as timed out.
        val startedAt = requestStartedAt[requestType] ?: return 0
        return RESPONSE_TIMEOUT_MILLIS - (System.currentTimeMillis() - startedAt)
    }
}
