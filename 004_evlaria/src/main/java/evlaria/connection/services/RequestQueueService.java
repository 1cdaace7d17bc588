/*
 * Android service that keeps a queue of HTTP requests and hands each one, through a
 * ResultReceiver, to a client that performs the actual call and reports back. The static helpers
 * addRequest and resume pack their data into intents and start the service, and onStartCommand
 * dispatches on the intent action. Requests that arrive before RequestQueue has finished loading
 * are buffered in cachedRequests and replayed on the main thread once loading completes. A
 * background ApiThread repeatedly calls lock on the shared SmartLocker and then starts
 * RequestExecutorService, whose reply triggers nextRequest. Static maps carry callbacks and large
 * params past the intent boundary, and currentService exposes the live instance to the static
 * queries.
 */
package evlaria.connection.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;

import evlaria.connection.ConnectionCheckerTask;
import evlaria.connection.http.base.RequestQueue;
import evlaria.connection.http.base.RequestQueueHealthMonitor;
import evlaria.connection.http.base.SmartLocker;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.logging.BringgLog;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.services.ShiftService;
import evlaria.storage.cachestorage.RequestCacheDB;
import evlaria.util.ScheduleUtil;
import evlaria.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RequestQueueService extends Service {

    public static final String EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER";
    public static final String EXTRA_RESULT_REQUEST_HTTP_RESULT_RECEIVER = "RESULT_HTTP_RECEIVER";
    public static final String EXTRA_RESULT_REQUEST_ALLOWED_RECEIVER = "RESULT_ALLOWED_RECEIVER";
    public static final String ACTION_RESUME = "ACTION_RESUME";
    public static final String ACTION_RETRY = "ACTION_RETRY";

    private static final String TAG = "RequestQueueService";
    public static final int RESULT_RECEIVER_CODE_SEND_REQUEST = 10;
    public static final int RESULT_RECEIVER_CODE_HANDLE_BY_GLOBAL_APP_CALLBACK = 11;
    public static final int RESULT_RECEIVER_CODE_REQUEST_ALLOWED = 12;
    public static final String EXTRA_PARAM_WRAPPED_RESPONSE = "WRAPPED_RESPONSE";
    public static final String EXTRA_PARAM_REQUEST = "WRAPPED_REQUEST";
    public static final String ACTION_ADD_REQUEST = "ACTION_ADD_REQUEST";
    public static final String PARAM_REQUEST_ALLOWED = "request allowed";

    /**
     * Callbacks cannot travel inside an intent, so they wait here keyed by the request's hashCode;
     * a later put with an equal hash replaces the stored callback.
     */
    public final static HashMap<Integer, HttpResponseCallback> requestCallbackMap = new HashMap<>();

    @NonNull
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the params of image requests outside the intent, keyed by the request after its params
     * were nulled; handleActionAddRequest removes the entry and puts the params back.
     */
    public final static HashMap<WrappedRequest, JsonElement> largeRequestMap = new HashMap<>();

    /**
     * Set in onCreate and cleared in onDestroy; every static query below falls back to a default
     * while it is null.
     */
    public static RequestQueueService currentService = null;

    public static void stopService(@NonNull Context context) {
        BringgLog.info(TAG, "stopService called, service is going down");
        Intent stopServiceIntent = new Intent(context, RequestQueueService.class);
        context.stopService(stopServiceIntent);
    }

    /**
     * Registers the optional callback, strips large params, then starts the service with
     * ACTION_ADD_REQUEST so the request reaches onStartCommand on the main thread.
     */
    public static void addRequest(@NonNull Context context,
                                  @NonNull WrappedRequest wrappedRequest,
                                  @NonNull ResultReceiver resultReceiver,
                                  @Nullable HttpResponseCallback callback) {
        Intent intent = new Intent(context, RequestQueueService.class);

        if (callback != null) {
            requestCallbackMap.put(wrappedRequest.hashCode(), callback);
        }

        // Params are set to null before the request is used as a map key and parceled, so the
        // large JSON never goes into the intent extras.
        if (wrappedRequest.hasImageParam()) {
            JsonElement params = wrappedRequest.getParams();
            wrappedRequest.setParams(null);
            largeRequestMap.put(wrappedRequest, params);
        }

        // Only logs, with a stack trace; the request is still queued when the shift foreground
        // service is not running.
        if (!ForegroundServiceStateProvider.isForegroundServiceRunning(context, ShiftService.class)) {
            BringgLog.warn(TAG, "add request to queue when on the background, url=" + wrappedRequest.getMethod() + ": " + wrappedRequest.getUrl() + ", trace=" + Utils.stackTraceToString(new Throwable()));
        }

        Log.i(TAG, "calling start request queue for request , url=" + wrappedRequest.getMethod() + ": " + wrappedRequest.getUrl());

        intent.setAction(ACTION_ADD_REQUEST);
        intent.putExtra(EXTRA_PARAM_REQUEST, wrappedRequest);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);

        // If the service is not yet running, startService creates it, so onCreate runs before
        // onStartCommand receives this intent.
        context.startService(intent);
    }

    /**
     * The receiver passed here replaces the stored one in onStartCommand; resume is ignored until
     * the queue has loaded.
     */
    public static void resume(@NonNull Context context, @NonNull ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, RequestQueueService.class);
        intent.setAction(ACTION_RESUME);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);

        BringgLog.info(TAG, "calling resume request queue");
        context.startService(intent);
    }

    public boolean running;
    public boolean readyToExecute;
    public ApiThread apiThread;
    public RequestQueue requestQueue;
    public RequestQueueHealthMonitor healthMonitor;


    /**
     * Holds the same lock object the ApiThread uses, so the flag and stopSelf are not interleaved
     * with a dispatch step; onDestroy then clears the queue because of the flag.
     */
    public static void stopAndClear() {
        BringgLog.info(TAG, "stopAndClear called, service is going down");
        synchronized (locker.getLocker()) {
            if (currentService != null) {
                currentService.clearQueueOnDestroy = true;
                currentService.stopSelf();
            }
        }
    }

    public static boolean hasPendingCalls(long taskId) {
        return hasPendingCalls(String.valueOf(taskId));
    }

    /**
     * Returns false when no service instance exists, rather than consulting stored requests.
     */
    public static boolean hasPendingCalls(String taskId) {
        if (currentService != null) {
            return currentService.requestQueue.hasPendingCalls(taskId);
        } else {
            return false;
        }
    }

    public static boolean hasPendingCalls() {
        if (currentService != null) {
            return currentService.requestQueue.hasPendingCalls();
        } else {
            return false;
        }
    }

    /**
     * Reports an empty queue when no service instance exists.
     */
    public static boolean hasNoRequests() {
        if (currentService != null) {
            return currentService.requestQueue.isEmpty();
        } else {
            return true;
        }
    }

    public static int size() {
        if (currentService != null) {
            return currentService.requestQueue.size();
        } else {
            return 0;
        }
    }

    public static boolean wasRetryScheduled() {
        if (currentService != null) {
            return currentService.requestQueue.wasRetryScheduled();
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no service instance exists.
     */
    public static long getNextRetrySchedule() {
        if (currentService != null) {
            return currentService.requestQueue.getNextRetrySchedule();
        } else {
            return 0;
        }
    }

    public static int getLargeRequestsSize() {
        return largeRequestMap.size();
    }

    public boolean created;

    public boolean initialized;

    /**
     * Filled only while initialized is false and drained by onRequestQueueDoneLoadedOnMainThread;
     * both paths run on the main thread.
     */
    public final ArrayList<WrappedRequest> cachedRequests = new ArrayList<>();

    public final Executor executor = Executors.newSingleThreadExecutor();

    public boolean clearQueueOnDestroy;

    public ResultReceiver resultReceiver;

    /**
     * Static so that ApiThread, RequestQueue and stopAndClear share one lock across service
     * instances.
     */
    public final static SmartLocker locker = new SmartLocker();

    /**
     * Field initializers, so these exist before onCreate passes them to the RequestQueue
     * constructor.
     */
    public RequestQueue.RequestsLoadedCallback requestsLoadedCallback = this::onRequestQueueDoneLoaded;
    public Runnable mainThreadLoadedTask = this::onRequestQueueDoneLoadedOnMainThread;

    /**
     * May be invoked off the main thread by RequestQueue; posting to the main looper keeps
     * initialized and cachedRequests on one thread. It does nothing once onDestroy has cleared
     * created.
     */
    public void onRequestQueueDoneLoaded() {
        if (!created) {
            BringgLog.warn(TAG, "onRequesQueueDoneLoaded isCreated = false");
            return;
        }

        BringgLog.debug(TAG, "onRequesQueueDoneLoaded: ");
        new Handler(Looper.getMainLooper()).post(mainThreadLoadedTask);
    }

    public void onRequestQueueDoneLoadedOnMainThread() {
        if (!created) {
            BringgLog.warn(TAG, "onRequestQueueDoneLoadedRunOnMainThread isCreated = false");
            return;
        }

        BringgLog.debug(TAG, "onRequestQueueDoneLoadedRunOnMainThread: ");
        // Must be set before the loop: otherwise handleActionAddRequest would append to
        // cachedRequests while it is being iterated.
        initialized = true;

        for (WrappedRequest r : cachedRequests) {
            handleActionAddRequest(r);
        }

        cachedRequests.clear();
        // Resumes only after the buffered requests are in the queue, so they take part in the
        // first run.
        handleActionResume();
    }

    public static void checkServiceHealth(RequestQueueService requestQueueService) {
        Log.i(TAG, "health check");
        requestQueueService.healthMonitor.healthCheck();
    }

    /**
     * Bridges RequestQueue to the client behind resultReceiver: each request, permission check and
     * global result is sent as a bundle with a result code.
     */
    public final RequestQueue.RequestQueueExecutionCallback requestQueueExecutionCallback = new RequestQueue.RequestQueueExecutionCallback() {

        @Override
        public void sendRequest(WrappedRequest request, HttpResponseCallback responseCallback) {
            // The bundle carries a one-off ResultReceiver; the client replies with a
            // WrappedResponse under EXTRA_PARAM_WRAPPED_RESPONSE, which is forwarded to
            // responseCallback. With a null Handler, onReceiveResult runs on whichever thread
            // delivers the reply.
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_PARAM_REQUEST, request);
                bundle.putParcelable(EXTRA_RESULT_REQUEST_HTTP_RESULT_RECEIVER, new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        WrappedResponse response = resultData.getParcelable(EXTRA_PARAM_WRAPPED_RESPONSE);
                        if (responseCallback != null) {
                            responseCallback.onReceive(response);
                        }
                    }
                });

                resultReceiver.send(RESULT_RECEIVER_CODE_SEND_REQUEST, bundle);

            } else {
                Log.e(TAG, "sendRequest - result receiver is null");
                // Without a receiver the callback is answered at once with a response built from a
                // null exception, so the queue still gets a result for this request.
                responseCallback.onReceive(new WrappedResponse((Exception) null));
            }

        }

        @Override
        public void handleByGlobalAppCallback(WrappedRequest req, WrappedResponse response) {
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_PARAM_WRAPPED_RESPONSE, response);
                bundle.putParcelable(EXTRA_PARAM_REQUEST, req);
                resultReceiver.send(RESULT_RECEIVER_CODE_HANDLE_BY_GLOBAL_APP_CALLBACK, bundle);
            } else {
                Log.e(TAG, "handleByGlobalAppCallback - result receiver is null");
            }

        }

        @Override
        public void requestAllowed(WrappedRequest request, RequestAllowedCallback allowedCallback) {
            if (resultReceiver != null) {
                Bundle b = new Bundle();
                b.putParcelable(EXTRA_PARAM_REQUEST, request);
                b.putParcelable(EXTRA_RESULT_REQUEST_ALLOWED_RECEIVER, new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        // A reply missing the PARAM_REQUEST_ALLOWED key reads as false, since
                        // Bundle.getBoolean defaults to false. If resultReceiver is null,
                        // allowedCallback is not called.
                        allowedCallback.requestAllowed(request, resultData.getBoolean(PARAM_REQUEST_ALLOWED));
                    }
                });

                resultReceiver.send(RESULT_RECEIVER_CODE_REQUEST_ALLOWED, b);
            } else {
                Log.e(TAG, "requestAllowed - result receiver being null, req = " + request);

            }
        }

        @Override
        public void handleOnUiThread(WrappedResponse response, HttpResponseCallback callback) {
            // Posted on mainHandler, so onDestroy's removeCallbacksAndMessages drops responses
            // that were not yet delivered.
            mainHandler.post(() -> callback.onReceive(response));
        }

        @Override
        public boolean isReady() {
            // True only while ApiThread is running its loop; cleared in onDestroy and in the
            // thread's finally block.
            return readyToExecute;
        }
    };


    /**
     * Retries are fired by an alarm that restarts this service with ACTION_RETRY, which
     * onStartCommand routes to requestQueue.retry.
     */
    public final RequestQueue.RequestQueueSchedulingCallback schedulingCallback = new RequestQueue.RequestQueueSchedulingCallback() {
        public PendingIntent retryIntent;

        @Override
        public void schedule(long time) {
            // Request code 0 reuses one PendingIntent slot, so scheduling again replaces the
            // earlier retry; the current receiver is stored in it.
            retryIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(ACTION_RETRY).setClass(getApplicationContext(), RequestQueueService.class).putExtra(EXTRA_RESULT_RECEIVER, resultReceiver), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            BringgLog.info(TAG, "calling scheduled request queue start");
            ScheduleUtil.scheduleTaskInexact(RequestQueueService.this, retryIntent, time);
        }

        @Override
        public void cancelSchedule() {
            // Cancels only a retry scheduled by this instance, since retryIntent is kept in
            // memory.
            if (retryIntent != null) {
                ScheduleUtil.cancelTask(RequestQueueService.this, retryIntent);
            }
        }
    };

    /**
     * Gives clients bound in the same process direct access to this instance.
     */
    public class LocalBinder extends Binder {
        public final RequestQueueService service = RequestQueueService.this;

        public RequestQueueService getService() {
            return service;
        }
    }

    /**
     * Order matters: created is set first so the load callback is accepted, the ApiThread starts,
     * the queue is built and init is called, and currentService is published last.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "OnCreate");
        super.onCreate();

        created = true;
        clearQueueOnDestroy = false;

        Log.i(TAG, "API-Thread created");
        apiThread = new ApiThread(locker);
        apiThread.start();

        // Guards against building a second queue and health monitor if one already exists on this
        // instance.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(requestQueueExecutionCallback, schedulingCallback, requestsLoadedCallback, locker, new RequestCacheDB(getApplicationContext()));
            requestQueue.init(); //set requests loaded callback before init otherwise object can be null and callback won't be called.
            healthMonitor = new RequestQueueHealthMonitor(requestQueue);
        }
        currentService = this;
    }

    /**
     * created is cleared first so a late load callback becomes a no-op; running set to false ends
     * the ApiThread loop, and interrupt breaks it out of lock.
     */
    @Override
    public void onDestroy() {
        created = false;
        BringgLog.info(TAG, "onDestroy() called");
        if (healthMonitor != null) {
            healthMonitor.onQueueDestroyed();
        }
        running = false;
        readyToExecute = false;
        if (apiThread != null) {
            apiThread.interrupt();
        }
        // Drops pending main-thread work, including a queued mainThreadLoadedTask and undelivered
        // UI responses.
        mainHandler.removeCallbacksAndMessages(null);
        schedulingCallback.cancelSchedule();
        currentService = null;
        // Only stopAndClear sets this flag; a plain stop keeps the queued requests.
        if (clearQueueOnDestroy) {
            requestQueue.stopAndClear();
        }
        super.onDestroy();
        BringgLog.debug(TAG, "OnDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return mBinder;
    }

    public final IBinder mBinder = new LocalBinder();

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The ApiThread's finally block nulls apiThread when it exits, so a new thread is started
        // here once the queue has loaded.
        if (initialized && !running && apiThread == null) {
            BringgLog.warn(TAG, "onStartCommand running = false && apiThread = null && initialized true , action = " + intent.getAction());

            Log.i(TAG, "API-Thread created");
            apiThread = new ApiThread(locker);
            apiThread.start();
        }

        if (intent == null) {
            BringgLog.error(TAG, "got on start command with null intent, ignoring intent");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            BringgLog.debug(TAG, "onStartCommand() action = null");
            return START_NOT_STICKY;
        }

        BringgLog.debug(TAG, "onStartCommand() action = " + action);

        // Only a non-null receiver replaces the stored one, so intents without one keep the
        // previous receiver; retry intents carry the receiver captured when the retry was
        // scheduled.
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            this.resultReceiver = resultReceiver;
        }

        switch (action) {
            case ACTION_ADD_REQUEST: {
                WrappedRequest request = intent.getParcelableExtra(EXTRA_PARAM_REQUEST);
                if (request == null) {
                    BringgLog.error(TAG, "got add request action with no request, intent=" + Utils.intentToString(intent));
                } else {
                    handleActionAddRequest(request);
                }
                break;
            }

            case ACTION_RETRY: {
                handleActionRetryRequest();
                break;
            }

            case ACTION_RESUME: {
                handleActionResume();
                break;
            }

        }
        return START_NOT_STICKY;
    }

    /**
     * Dispatch loop: each pass marks the service ready, calls lock on the SmartLocker, then starts
     * RequestExecutorService, whose reply advances the queue.
     */
    public class ApiThread extends Thread {
        public final SmartLocker locker;
        public final RequestQueueService service = RequestQueueService.this;

        public ApiThread(SmartLocker locker) {
            super("ApiThread");
            this.locker = locker;
        }

        /**
         * running is set before the thread starts so the loop condition in run is already true.
         */
        @Override
        public synchronized void start() {
            service.running = true;
            super.start();
        }

        @Override
        public void run() {
            try {
                while (service.running) {
                    synchronized (locker.getLocker()) {
                        service.readyToExecute = true;
                        locker.lock();
                        // Rechecked because onDestroy may clear running while lock is still in
                        // progress.
                        if (service.running) {
                            BringgLog.info(TAG, "calling ApiThread request queue start");
                            startService(new Intent(service, RequestExecutorService.class).
                                    setAction("com.overvyoo.client.RequestExecutorService.NEXT").
                                    putExtra("result receiver", new ResultReceiver(null) {
                                        @Override
                                        public void onReceiveResult(int resultCode, Bundle resultData) {
                                            // Replies that arrive after the service stopped do not
                                            // advance the queue.
                                            if (!service.running) {
                                                //service was stopped at the time, ignore the result
                                                return;
                                            }
                                            nextRequest();
                                        }
                                    }));
                        }
                    }
                }
                Log.i(TAG, "Thread stopped");
            } catch (InterruptedException e) {
                Log.i(TAG, "Api Thread interrupted");
            } finally {
                // Reset on every exit path, including interruption, so onStartCommand can detect a
                // dead thread and start another.
                service.running = false;
                service.readyToExecute = false;
                service.apiThread = null;
            }
        }
    }

    public void handleActionRetryRequest() {
        requestQueue.retry();
    }

    /**
     * Before loading completes the request is only buffered; afterwards its large params are
     * restored, its callback attached, and a health check may be started.
     */
    public void handleActionAddRequest(@NonNull WrappedRequest request) {
        if (!initialized) {
            // Cache the requests until requests are loaded from cache.
            cachedRequests.add(request);
            BringgLog.debug(TAG, "handleActionAddRequest: initialized false, cacheRequests.size = " + cachedRequests.size());
            BringgLog.warn(TAG, "handleActionAddRequest initialized = false, url = " + request.getUrl());
            return;
        } else {
            BringgLog.debug(TAG, "handleActionAddRequest: initialized true, cacheRequests.size = " + cachedRequests.size());
        }

        // Removes the map entry as well, so each stored param set is restored once.
        JsonElement largeRequest = largeRequestMap.remove(request);
        if (largeRequest != null) {
            request.setParams(largeRequest);
        }

        // The callback is removed as it is used, so a later request with an equal hash does not
        // receive it.
        if (requestCallbackMap.containsKey(request.hashCode())) {
            requestQueue.add(request, requestCallbackMap.remove(request.hashCode()));
        } else {
            requestQueue.add(request);
        }

        // The health check runs only when the monitor asks for one and a network is connected, and
        // only after ConnectionCheckerTask completes.
        if (healthMonitor.healthCheckRequired()) {
            if (isConnectionAvailable()) {
                new ConnectionCheckerTask(() -> checkServiceHealth(this)).execute();

            }
        }
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network, or when that
     * network is unavailable or not connected.
     */
    public boolean isConnectionAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;

        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        return activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
    }

    /**
     * Ignored before loading; onRequestQueueDoneLoadedOnMainThread calls this again once the queue
     * is ready.
     */
    public void handleActionResume() {
        if (!initialized) {
            BringgLog.warn(TAG, "RESUME - initialize = false");
            return;
        }
        requestQueue.resume();
    }

    /**
     * Called from the RequestExecutorService reply in ApiThread to move the queue to its next
     * request.
     */
    public void nextRequest() {
        requestQueue.next();
    }

    /**
     * Reads through currentService rather than this instance and returns 0 when no service
     * instance exists.
     */
    public long getDelayTime() {
        if (currentService != null) {
            return currentService.requestQueue.getDelayTime();

        } else {
            return 0;
        }
    }
}
