/*
 * Runs network diagnostics on a dedicated background thread, driven by a configuration fetched
 * from the server. start() posts fetchDiagnoseConfig onto the handler thread. That method turns
 * the config into a test type, a repeat interval and the remaining minutes, and hands them to
 * startDiagnostics, which runs one test and reschedules itself on the same handler until the
 * period runs out. Tests that need an event back share the latch field with onTestEvent, which
 * releases it, and with stop(), which releases it and tears the thread down. Rescheduling needs
 * the handler to still exist, so stop() ends the cycle.
 */
package evlaria.controllers.diagnostics;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import evlaria.SDKExecutors;
import evlaria.connection.interfaces.ConnectivityChecker;
import evlaria.content.ResultCallback;
import evlaria.diagnostics.BringgDiagnosticReport;
import evlaria.diagnostics.DiagnoseResult;
import evlaria.diagnostics.DiagnosticsApi;
import evlaria.logging.BringgLog;
import evlaria.util.TimeUtil;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DiagnoseManager {

    private static final String LOG_TAG = "DiagnoseManager";

    /**
     * Test type codes as sent in the server configuration; the ALL type runs the six single tests
     * and posts a combined report.
     */
    private static final int DIAGNOSTIC_REPORT_REST_API = 1;
    private static final int DIAGNOSTIC_REPORT_REST_REAL_TIME = 2;
    private static final int DIAGNOSTIC_REPORT_WEB_SOCKET = 3;
    private static final int DIAGNOSTIC_REPORT_PUSH_API = 4;
    private static final int DIAGNOSTIC_REPORT_PUSH_REAL_TIME = 5;
    private static final int DIAGNOSTIC_REPORT_WEBSOCKET_TO_REST = 6;
    private static final int DIAGNOSTIC_REPORT_ALL = 7;
    /**
     * A period of exactly this value means repeat with no end.
     */
    private static final int DIAGNOSTIC_REPORT_CONTINUOUSLY = -1;

    @NonNull public final BringgDiagnoseLogger logger;
    @NonNull public final DiagnosticsApi api;
    @NonNull public final ConnectivityChecker connectivityChecker;
    @NonNull public final SDKExecutors executors;

    /**
     * Created lazily by getHandler() and set back to null by stop(); scheduleDiagnostics posts
     * nothing while it is null.
     */
    @Nullable public volatile Handler handler;
    /**
     * Non-null only while a test that expects an event back is running, so isRunningDiagnostic
     * reports exactly that window.
     */
    @Nullable public volatile CountDownLatch latch;

    public DiagnoseManager(
            @NonNull DiagnosticsApi apiManager,
            @NonNull BringgDiagnoseLogger logger,
            @NonNull ConnectivityChecker connectivityChecker,
            @NonNull SDKExecutors executors) {

        this.api = apiManager;
        this.logger = logger;
        this.connectivityChecker = connectivityChecker;
        this.executors = executors;
    }

    public synchronized void start() {
        // The fetch makes a blocking network call, so it runs on the diagnostics thread rather
        // than on the caller's thread.
        getHandler().post(this::fetchDiagnoseConfig);
    }

    private void fetchDiagnoseConfig() {
        BringgLog.info(LOG_TAG, "fetching last diagnose config");
        JSONObject configResponse = api.getDiagnoseConfig();

        // A null response only logs: unlike a refused or malformed one it does not call stop(),
        // and nothing is scheduled.
        if (configResponse != null) {
            if (configResponse.optBoolean("success")) {
                JSONObject config = configResponse.optJSONObject("configuration");

                if (config != null) {
                    int type = config.optInt("type", DIAGNOSTIC_REPORT_ALL);
                    int interval = config.optInt("interval", 0);
                    String endAt = config.optString("end_at");

                    // Turns a JSON null end time into an empty string before it is parsed.
                    if (endAt.equals(JSONObject.NULL.toString())) {
                        endAt = "";
                    }

                    long endAtTimestamp = TimeUtil.getTimeFromServerDateString(endAt);
                    // Whole minutes left until the end time, so an end time 90.5 minutes ahead
                    // gives 90; a past end time gives zero or less.
                    int period = (int) ((endAtTimestamp - System.currentTimeMillis()) / 60000);

                    startDiagnostics(type, interval, period);
                } else {
                    BringgLog.debug(LOG_TAG, "stopping diagnosis - invalid configuration");
                    stop();
                }
            } else {
                BringgLog.debug(LOG_TAG, "stopping diagnosis from api response");
                stop();
            }
        } else {
            BringgLog.error(LOG_TAG, "get diagnose config failed");
        }
    }

    @VisibleForTesting
    @NonNull
    public synchronized Handler getHandler() {
        if (handler == null) {
            final HandlerThread handlerThread = new HandlerThread("SDK Diagnostics thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }

    public synchronized void stop() {
        BringgLog.info(LOG_TAG, "stopping diagnostics");

        // Counting down releases a test still waiting in runTestByType; because the field is then
        // cleared, that test finds a different latch and reports failure.
        if (latch != null) {
            if (latch.getCount() != 0) {
                latch.countDown();
            } else {
                Log.w(LOG_TAG, "cancelDiagnostics - countDownLatch already 0");
            }
        }

        latch = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Callbacks are removed first, so quitting ends the looper and its thread without
            // running queued diagnostics.
            handler.getLooper().quitSafely();
        }

        handler = null;
    }

    public boolean isRunningDiagnostic() {
        return latch != null;
    }

    public void startDiagnostics(int type, int interval, int minutes) {
        BringgLog.info(LOG_TAG, "type: " + type + ", interval: " + interval + ", period: " + minutes);

        DiagnoseResult result = runTaskWithConnectionCheck(type);

        if (result.isSuccess()) {
            // With interval 30 and 90 minutes, runs happen at 0, 30 and 60 minutes; the third call
            // gets 30, leaves 0 and schedules nothing more.
            if (interval > 0) {
                scheduleDiagnostics(type,
                        interval,
                        minutes,
                        TimeUnit.MINUTES.toMillis(interval));
            } else {
                Log.i(LOG_TAG, "non positive interval - not scheduled");
            }
        } else {
            // A failed run retries after one minute, yet the period passed on is still reduced by
            // the whole interval: with 90 minutes and interval 30, the retry gets 60.
            scheduleDiagnostics(type,
                    interval,
                    minutes,
                    TimeUnit.MINUTES.toMillis(1));
        }
    }

    @AnyThread
    public synchronized void runTask(int type, @NonNull final ResultCallback<DiagnoseResult> callback) {
        // The test runs on the diagnostics thread and the callback receives its result on the main
        // thread.
        getHandler().post(() -> {
            final DiagnoseResult result = runTaskWithConnectionCheck(type);
            executors.mainThread().execute(() -> callback.onResult(result));
        });
    }

    @NonNull
    @WorkerThread
    public final DiagnoseResult runTaskWithConnectionCheck(int type) {
        // Without a connection no test runs; the attempt goes to the logger, whose count the ALL
        // report includes, and the time is -1.
        if (!connectivityChecker.hasActiveConnection()) {
            logger.onAttempt();
            return new DiagnoseResult(type, false, -1);
        }

        return executeTimedTask(type);
    }

    public void onTestEvent() {
        // Read once into a local so that a concurrent stop() clearing the field cannot empty it
        // between the check and the countDown.
        CountDownLatch currentLatch = latch;
        if (currentLatch == null) {
            BringgLog.error(LOG_TAG, "got test event but no one is waiting for it :(");
        } else {
            currentLatch.countDown();
        }
    }

    public final synchronized void scheduleDiagnostics(int type, int interval, int period, long delay) {
        // For example, period 60 and interval 30 leave 30, so one more run is posted; period 30
        // leaves 0 and nothing is posted.
        int minutesLeft = period == DIAGNOSTIC_REPORT_CONTINUOUSLY ? -1 : period - interval;

        if (handler != null &&
                (minutesLeft > 0 || period == DIAGNOSTIC_REPORT_CONTINUOUSLY)) {
            BringgLog.debug(LOG_TAG,
                    "schedule in future: type: " + type +
                            ", interval: " + interval +
                            ", minutes left: " + minutesLeft);

            handler.postDelayed(() -> startDiagnostics(type, interval, minutesLeft), delay);
        }
    }

    public final DiagnoseResult executeTimedTask(int type) {
        BringgLog.debug(LOG_TAG, "running task " + type);

        long timeStart = System.currentTimeMillis();

        // The measured time includes any wait for a test event, up to five seconds.
        boolean res = runTestByType(type);

        DiagnoseResult result = new DiagnoseResult(
                type,
                res,
                System.currentTimeMillis() - timeStart);

        Log.i(LOG_TAG, "diagnose for task " + type + " done. success: " + res + ". time: " + result.time);

        return result;
    }

    public final boolean runTestByType(int type) {
        boolean res;

        switch (type) {
            case DIAGNOSTIC_REPORT_REST_API:
                res = api.testRestApi();
                break;
            case DIAGNOSTIC_REPORT_REST_REAL_TIME:
                res = api.testRestRealTime();
                break;
            case DIAGNOSTIC_REPORT_WEB_SOCKET:
                // Created before the call so that an event arriving while the API call is still
                // running finds a latch to count down.
                latch = new CountDownLatch(1);
                res = api.testWebSocket();
                break;
            case DIAGNOSTIC_REPORT_PUSH_API:
                latch = new CountDownLatch(1);
                res = api.testPushFromApi();
                break;
            case DIAGNOSTIC_REPORT_PUSH_REAL_TIME:
                latch = new CountDownLatch(1);
                res = api.testPushFromRealTime();
                break;
            case DIAGNOSTIC_REPORT_WEBSOCKET_TO_REST:
                latch = new CountDownLatch(1);
                res = api.testRestApiToWebsocket();
                break;
            case DIAGNOSTIC_REPORT_ALL:
                // Each sub-run clears the latch when it ends, so this branch finishes with no
                // latch and its result is the report response alone.
                ArrayList<DiagnoseResult> resultList = new ArrayList<>();

                resultList.add(executeTimedTask(DIAGNOSTIC_REPORT_REST_API));
                resultList.add(executeTimedTask(DIAGNOSTIC_REPORT_REST_REAL_TIME));
                resultList.add(executeTimedTask(DIAGNOSTIC_REPORT_PUSH_API));
                resultList.add(executeTimedTask(DIAGNOSTIC_REPORT_PUSH_REAL_TIME));
                resultList.add(executeTimedTask(DIAGNOSTIC_REPORT_WEB_SOCKET));
                resultList.add(executeTimedTask(DIAGNOSTIC_REPORT_WEBSOCKET_TO_REST));

                BringgDiagnosticReport report =
                        new BringgDiagnosticReport(
                                logger.getLastCellularConnectionTimestamp(),
                                logger.getLastLocationTimestamp(),
                                logger.getAttempts(),
                                resultList);

                JSONObject reportResponse = api.reportDiagnosticResult(report);
                res = handleReportResponse(reportResponse);

                break;
            default:
                res = false;
                break;
        }

        // Tests that expect an event back wait here until onTestEvent() releases the latch
        CountDownLatch currentLatch = latch;
        if (res && currentLatch != null) {
            // The wait is skipped when the call already failed; a timeout returns quietly and is
            // caught by the check below.
            try {
                currentLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        CountDownLatch remainingLatch = latch;
        // Success also needs the same latch still in place with count zero, meaning onTestEvent
        // fired. A timeout leaves count 1, and stop() swaps the latch for null; both give false.
        res &= (currentLatch == null
                || (remainingLatch == currentLatch && currentLatch.getCount() == 0));

        // Cleared so that isRunningDiagnostic turns false once the test ends.
        latch = null;

        return res;
    }

    public final boolean handleReportResponse(JSONObject reportResponse) {
        if (reportResponse == null) {
            return false;
        }

        boolean success = reportResponse.optBoolean("success");

        // A refused report stops the whole cycle by clearing the handler, so no further runs are
        // scheduled.
        if (!success) {
            BringgLog.debug(LOG_TAG, "stopping diagnosis from api response");
            stop();
        }

        BringgLog.debug(LOG_TAG, "report diagnosis success: " + success);

        return success;
    }
}
