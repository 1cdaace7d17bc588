/*
 * Runs a persistent HTTP request queue in step with login and network state, sending one request
 * at a time on a background thread. A four-value state machine starts at STOPPED. A login or a new
 * request triggers loadRequestsFromDb, which moves to INITIALIZING, loads stored requests from the
 * database, then waits in WAITING_FOR_NETWORK until the connectivity LiveData reports a network
 * and the state becomes CONNECTED. sendRequest, one of the callbacks handed to RequestQueue, runs
 * each request synchronously through the ApiRequestExecutor, holds back task-fetching requests
 * after recent task-related successes, and then asks the queue for the next request unless a retry
 * is held. Requests added before loading finishes are kept in an ordered map and replayed once it
 * completes, and setRequestExecutor must be called before the first send.
 */
package evlaria.connection.services

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.requests.cleanup.ObserverRemover
import evlaria.AsyncRequestCallback
import evlaria.connection.NetworkConnectivityLiveData
import evlaria.connection.http.api.ApiManager
import evlaria.connection.http.base.RequestQueue
import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.models.WrappedRequest
import evlaria.connection.http.models.WrappedResponse
import evlaria.executors.CancellableSingleThreadExecutor
import evlaria.logging.BringgLog
import evlaria.providers.PendingRequestDataProvider
import evlaria.providers.PendingTaskRequestDataProvider
import evlaria.storage.cachestorage.RequestCacheDB
import evlaria.util.Executors
import evlaria.util.TimeUtil
import evlaria.util.Utils
import evlaria.util.annotations.Mockable
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@Mockable
open class RequestQueueExecutor(
    context: Context,
    loggedInLiveData: LiveData<Boolean?>,
    networkConnectionData: NetworkConnectivityLiveData,
    asyncRequestCallback: AsyncRequestCallback,
    executors: Executors
) : PendingTaskRequestDataProvider, PendingRequestDataProvider, ApiServiceCallback,
    RequestQueue.RequestQueueSchedulingCallback {

    private val logTag: String = "RequestQueueExecutor"
    /**
     * Minimum gap of 5000 ms between a successful task-related request and a following
     * task-fetching request; see delayTaskFetchingRequest.
     */
    private val taskRequestDelayMillis = TimeUnit.SECONDS.toMillis(5)

    /**
     * Starts as STOPPED, so nothing is sent until a login or an added request triggers
     * loadRequestsFromDb.
     */
    private var state: State = State.STOPPED

    private val requestQueue: RequestQueue
    private val executorService: ExecutorService
    private val executors: Executors
    private val retryExecutor: CancellableSingleThreadExecutor
    /**
     * Set by scheduleRetry and cleared only by cancelRetry; wasRetryScheduled, isEmpty and
     * sendRequest's choice to call executeNext all read it.
     */
    private var retryFuture: ScheduledFuture<*>? = null
    /**
     * Holds requests added while INITIALIZING or STOPPED, in insertion order, with a null value
     * meaning the request came without a callback; loadRequestsFromDb drains it.
     */
    private val cacheRequests: MutableMap<WrappedRequest, HttpResponseCallback?>
    @JvmField val networkConnectivityData: NetworkConnectivityLiveData
    @JvmField val networkObserver: Observer<Boolean?>
    /**
     * Reading this before setRequestExecutor has run throws UninitializedPropertyAccessException,
     * which sendRequest's catch turns into an error response for that request.
     */
    private lateinit var requestExecutor: ApiRequestExecutor

    /**
     * This field and the map below are read and written only inside tasks run on the single
     * executorService thread, so they need no locking.
     */
    private var lastExecutedTaskRequestTs = 0L
    /**
     * Keyed by task id; a task with no entry counts as last run at time 0, so it is never delayed.
     */
    private var lastExecutedTaskRequestMap = HashMap<String, Long>()

    init {
        this.networkConnectivityData = networkConnectionData
        this.executors = executors
        // Passes itself as the first two arguments, so the queue reports back through this class's
        // sending and scheduling callbacks.
        requestQueue = RequestQueue(
            this,
            this,
            RequestCacheDB(context),
            asyncRequestCallback,
            executors.computation()
        )
        // A single thread means requests run strictly in submission order, and a sleep in
        // delayTaskFetchingRequest also holds up every request behind it.
        executorService = java.util.concurrent.Executors.newSingleThreadExecutor()
        retryExecutor = CancellableSingleThreadExecutor()
        cacheRequests = Collections.synchronizedMap(LinkedHashMap())
        // Only moves between WAITING_FOR_NETWORK and CONNECTED; network changes that arrive in
        // INITIALIZING or STOPPED are ignored.
        networkObserver = object : Observer<Boolean?> {
            override fun onChanged(networkAvailable: Boolean?) {
                BringgLog.info(
                    logTag,
                    "network changed, networkAvailable=" + networkAvailable + " " + describeQueueState()
                )
                when (state) {
                    State.WAITING_FOR_NETWORK -> {
                        if (networkAvailable!!) {
                            changeState(State.CONNECTED)
                        }
                    }
                    State.CONNECTED -> {
                        if (!networkAvailable!!) {
                            changeState(State.WAITING_FOR_NETWORK)
                        }
                    }
                    else -> {}
                }
            }
        }
        // observeForever must be called on the main thread, so the constructor must run there;
        // this observer is never removed and only acts while STOPPED, so a logged-out value does
        // not stop the queue.
        loggedInLiveData.observeForever(object : Observer<Boolean?> {
            override fun onChanged(loggedIn: Boolean?) {
                if (state.stopped && loggedIn!!) {
                    loadRequestsFromDb()
                }
            }
        })
    }

    /**
     * Measures delay from the last successful task-related request. Example: last success at
     * t=10000 and an open-tasks request at t=12000 give delay 2000, so the thread sleeps 3000 ms.
     * Open-tasks and batch-get requests test the shared timestamp. Get-task-by-id tests that
     * task's own timestamp but sleeps for the remainder computed from the shared one.
     */
    private fun delayTaskFetchingRequest(request: WrappedRequest) {
        val delay = System.currentTimeMillis() - lastExecutedTaskRequestTs
        if (ApiManager.isOpenTasksRequest(request)) {
            if(delay < taskRequestDelayMillis) {
                BringgLog.info(logTag,"delaying open tasks request for ${taskRequestDelayMillis - delay} millis${describeRequest(request)}")
                Thread.sleep(taskRequestDelayMillis - delay)
            }
        }
        else if (ApiManager.isTaskBatchGetRequest(request)) {
            if(delay < taskRequestDelayMillis) {
                BringgLog.info(logTag,"delaying batch get tasks request for ${taskRequestDelayMillis - delay} millis${describeRequest(request)}")
                Thread.sleep(taskRequestDelayMillis - delay)
            }
        }
        else if (ApiManager.isGetTaskByIdRequest(request)) {
            val taskId = request.taskId
            val currentTimestamp = System.currentTimeMillis()
            if((currentTimestamp - (lastExecutedTaskRequestMap[taskId] ?: 0L)) < taskRequestDelayMillis) {
                BringgLog.info(logTag,"delaying get task request for ${taskRequestDelayMillis - delay} millis${describeRequest(request)}")
                Thread.sleep(taskRequestDelayMillis - delay)
            }
        }
    }

    enum class State {
        INITIALIZING,
        WAITING_FOR_NETWORK,
        CONNECTED,
        STOPPED;

        val stopped: Boolean
            get() = this == STOPPED
    }

    /**
     * Reached from the login observer or from resume while STOPPED; the work after loading runs
     * only when the queue calls onLoadingDone.
     */
    fun loadRequestsFromDb() {
        BringgLog.info(logTag, "start loading requests from from db" + describeQueueState())
        changeState(State.INITIALIZING)

        requestQueue.init(object : RequestQueue.RequestsLoadedCallback {
            override fun onLoadingDone() {
                BringgLog.info(
                    logTag, "done loading ${getPendingRequestCount()} requests from from db"
                            + describeQueueState()
                )
                changeState(State.WAITING_FOR_NETWORK)
                // Iterating a synchronizedMap needs the map's own lock, and holding it through
                // clear stops a concurrent put from landing between replay and clear and then
                // being lost.
                synchronized(cacheRequests) {
                    for ((key, value) in cacheRequests) {
                        if (value != null) {
                            requestQueue.add(key, value)
                        } else {
                            requestQueue.add(key)
                        }
                    }
                    cacheRequests.clear()
                }
                // In WAITING_FOR_NETWORK this does nothing, so sending starts only once the
                // network observer moves the state to CONNECTED.
                resume()
            }
        })
    }

    /**
     * LiveData observers must be added and removed on the main thread, so those steps are posted
     * there instead of running on the caller's thread.
     */
    private fun changeState(newState: State) {
        BringgLog.info(
            logTag,
            "changing state from " + state + " to " + newState + ", queueSize=" + getPendingRequestCount()
        )
        state = newState
        // waiting for the network, the queue sends nothing more
        if (newState == State.WAITING_FOR_NETWORK) requestQueue.pause()
        when (newState) {
            State.INITIALIZING -> {
                executors.mainThread().execute(ObserverRemover(this))
            }
            // observeForever delivers the current value at once if one is set, so a network that
            // is already up moves the state straight to CONNECTED.
            State.WAITING_FOR_NETWORK ->                 //be sure to handle the case where a network is already present
                executors.mainThread().execute(object : Runnable {
                    override fun run() {
                        networkConnectivityData.observeForever(networkObserver)
                    }
                })
            State.CONNECTED -> resumeRequestQueue()
            State.STOPPED -> {
                // Cancelling here keeps a pending retry from firing after the stop; the retry's
                // own stopped check also covers a run that has already started.
                cancelRetry()
                executors.mainThread().execute(ObserverRemover(this))
            }
        }
    }

    private fun resumeRequestQueue() {
        // With nothing queued the queue is left as it is, since there is nothing to send.
        if (getPendingRequestCount() > 0) {
            BringgLog.info(logTag, "calling resume request queue" + describeQueueState())
            requestQueue.resume()
        }
    }

    private fun describeRequest(request: WrappedRequest): String {
        return ", url=" + request.method + ":" + request.url + describeQueueState()
    }

    private fun describeQueueState(): String {
        return (", state=" + state
                + ", size=" + getPendingRequestCount() + ", cacheSize=" + cacheRequests.size)
    }

    /**
     * Requests added before loading finishes are cached, duplicates of queued requests are
     * answered with -409, and a failed add is answered with -501; only a successful add reaches
     * resume.
     */
    fun addRequest(request: WrappedRequest, callback: HttpResponseCallback?) {
        if (State.INITIALIZING == state || state.stopped) {
            BringgLog.warn(
                logTag,
                "request added before db loading done, request will be cached"
                        + describeRequest(request)
            )
            // An equal request already in the cache gets its callback replaced but keeps its
            // original place in the replay order. The resume call below starts loading when
            // STOPPED and does nothing in INITIALIZING.
            cacheRequests[request] = callback
            resume()
            return
        }
        if (requestQueue.contains(request)) {
            BringgLog.info(logTag, "ignoring duplicate request $request" + describeRequest(request))
            callback?.onReceive(WrappedResponse(-409, "duplicate request"))
            return
        }

        val result = if (callback != null) {
            requestQueue.add(request, callback)
        } else {
            requestQueue.add(request)
        }

        if (!result) {
            callback?.onReceive(
                WrappedResponse(
                    -501, "request can't be added to the queue, request=" +
                            "$request${describeRequest(request)}"
                )
            )
            BringgLog.nonFatal(
                logTag, "couldn't add request to queue" + describeRequest(request),
                IllegalStateException("Request queue error")
            )
            return
        }
        BringgLog.info(logTag, "request added to queue" + describeRequest(request))
        // Only CONNECTED actually resumes sending; in WAITING_FOR_NETWORK the request waits for
        // the network observer.
        resume()
    }

    fun resume() {
        BringgLog.info(logTag, "request queue resuming" + describeQueueState())

        when(state) {
            State.STOPPED -> loadRequestsFromDb()
            State.CONNECTED -> resumeRequestQueue()
            else -> {}
        }
    }

    fun stop() {
        changeState(State.STOPPED)
        BringgLog.info(logTag, "request queue stopped" + describeQueueState())
    }

    /**
     * stop runs first, so the state is STOPPED and any retry is cancelled before the queue and
     * cache are emptied.
     */
    fun stopAndClear() {
        BringgLog.info(
            logTag, "stopAndClear called, flushing request queue"
                    + describeQueueState()
        )
        stop()
        requestQueue.stopAndClear()
        cacheRequests.clear()
    }

    fun setRequestExecutor(requestExecutor: ApiRequestExecutor) {
        this.requestExecutor = requestExecutor
    }

    override fun sendRequest(request: WrappedRequest, httpResponseCallback: HttpResponseCallback) {
        // Only logged; the request is still submitted and executed.
        if (state.stopped) {
            BringgLog.error(
                logTag, "request sent when queue is stopped"
                        + describeRequest(request)
            )
        }
        BringgLog.info(logTag, "executing request" + describeRequest(request))
        val submitTime = System.currentTimeMillis()

        executorService.submit(object : Runnable {
            override fun run() {
                try {

                    delayTaskFetchingRequest(request)

                    val requestStarted = System.currentTimeMillis()
                    val response = requestExecutor.sendSynchronizedRequest(request)
                    BringgLog.info(
                        logTag,
                        "request [" + request.method + "] " + request.url + " : " + response?.statusCode + " execution took " + (System.currentTimeMillis() - requestStarted) + " ms, success=" + response?.success() + ", responseContent=" +response?.jsonContent
                    )

                    if(response != null && response.success()) {
                        // A success with a task id sets both the shared timestamp and that task's
                        // entry; way_points, scan and task_inventories successes set only the
                        // shared one. Failures and null responses set nothing, so they never delay
                        // later task fetches.
                        if(request.taskId.isNullOrBlank().not()) {
                            lastExecutedTaskRequestTs = System.currentTimeMillis()
                            lastExecutedTaskRequestMap[request.taskId!!] = System.currentTimeMillis()
                        }
                        else if(request.url.contains("/way_points/")) {
                            lastExecutedTaskRequestTs = System.currentTimeMillis()
                        }
                        else if(request.url.contains("/scan")) {
                            lastExecutedTaskRequestTs = System.currentTimeMillis()
                        }
                        else if(request.url.contains("/task_inventories")) {
                            lastExecutedTaskRequestTs = System.currentTimeMillis()
                        }
                    }

                    httpResponseCallback.onReceive(response)
                } catch (e: Exception) {
                    // Wraps the error with the thread context and the exception's simple class
                    // name, so the callback always gets a response even when the request throws.
                    val exception = Exception("network thread " + e.javaClass.simpleName, e)
                    BringgLog.nonFatal(
                        logTag,
                        "network thread exception request took " + (System.currentTimeMillis() - submitTime) + describeRequest(
                            request
                        ), e
                    )
                    httpResponseCallback.onReceive(WrappedResponse(exception))
                }
                // While a retry future is held, sending the next request is left to the retry path
                // instead of executeNext.
                if (!requestQueue.wasRetryScheduled()) {
                    requestQueue.executeNext()
                }
            }
        })

    }

    override fun scheduleRetry(timeFromNow: Long) {
        BringgLog.info(
            logTag,
            "request queue retry, delay=" + timeFromNow + ", scheduledTo=" + TimeUtil.getTimeForLog(
                System.currentTimeMillis() + timeFromNow
            )
        )
        // Each call replaces retryFuture. The run checks stopped when it fires, and any Throwable
        // from retry is logged instead of escaping onto the retry thread.
        retryFuture = retryExecutor.schedule(object : Runnable {
            override fun run() {
                try {
                    if (state.stopped) {
                        BringgLog.error(
                            logTag, "ignoring scheduled request queue retry - queue is stopped,"
                                    + " queueSize=" + getPendingRequestCount()
                        )
                        return
                    }
                    BringgLog.info(
                        logTag, "starting request queue retry, queueSize="
                                + getPendingRequestCount()
                    )
                    requestQueue.retry()
                } catch (e: Throwable) {
                    BringgLog.error(
                        logTag, "request queue retry failed, error="
                                + Utils.stackTraceToString(e)
                    )
                }
            }
        }, timeFromNow, TimeUnit.MILLISECONDS)
    }

    override fun cancelRetry() {
        // cancel(true) also interrupts the retry if it is already running.
        retryFuture?.cancel(true)
        retryFuture = null
    }

    override fun hasPendingCalls(taskId: Long): Boolean {
        // Requests store task ids as strings, so a task id of 42 is looked up as "42".
        return requestQueue.hasPendingCalls(taskId.toString())
    }

    override fun hasPendingTaskRelatedCalls(): Boolean {
        return requestQueue.hasPendingCalls()
    }

    /**
     * Stays true after a retry has run, because the future is only reset to null when the retry
     * is cancelled.
     */
    override fun wasRetryScheduled(): Boolean {
        return retryFuture != null
    }

    override fun getPendingRequestCount(): Int {
        return requestQueue.size()
    }

    override fun getNextRetrySchedule(): Long {
        return requestQueue.nextRetrySchedule
    }

    /**
     * Empty requires no retry future currently set, nothing queued, and nothing cached waiting for
     * loading.
     */
    override fun isEmpty(): Boolean {
        // Example: one cached request and an empty queue give a total of 1, so the result is
        // false; after a retry has run it stays false until cancelRetry clears the future.
        return (retryFuture == null
                && requestQueue.size() + cacheRequests.size <= 0)
    }

}
