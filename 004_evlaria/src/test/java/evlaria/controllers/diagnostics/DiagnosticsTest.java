/*
 * Two checks of the diagnostics flow. The first drives a full SdkHost with a diagnostics polling
 * interval, a realtime server that answers subscribe with success, and a server diagnostics config
 * of type 7. It then reads the one posted report and requires all six results to succeed. The
 * second builds ApiHealthChecker by hand, with a proxy realtime client that answers false to every
 * call and a connectivity source whose supplier returns false. It checks that a run fails with
 * time -1, counts one attempt and sends no request.
 */
package evlaria.controllers.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import evlaria.SDKExecutors;
import evlaria.connection.NetworkConnectivityLiveData;
import evlaria.connection.realtime.RealTimeClient;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.diagnostics.DiagnoseResult;
import evlaria.driver.SdkHost;
import evlaria.gson.util.GsonUtil;
import evlaria.location.ServerConnection;
import evlaria.server.RealtimeServer;
import evlaria.storage.kvs.BringgKeyValueStorage;

/**
 * Diagnostics run the server asks for: the REST tests and the test events pushed back over the
 * realtime connection, reported to the server; without a connection a run only counts an attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * All four executors run their work at once on the calling thread, so the checker's tasks run
     * inline.
     */
    private final SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, Runnable::run);

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void theRequestedDiagnosticsRunAndTheirReportReachesTheServer() throws Exception {
        // the merchant's configuration has the SDK look for a diagnostics request when the shift starts
        JsonObject configuration = new JsonObject();
        configuration.addProperty("diagnostics_configuration_polling_interval", 5);
        SdkHost host = new SdkHost(configuration);
        try (RealtimeServer realtime = RealtimeServer.start()) {
            host.server.setRealtime(realtime);
            // Answers each subscribe broadcast with the subscribe-success event, so host.client()
            // can become subscribed.
            realtime.reply(RealTimeAPI.BROADCAST_SUBSCRIBE, RealTimeAPI.EVENT_SUBSCRIBE_SUCCESS, "{}");
            JsonObject config = new JsonObject();
            config.addProperty("type", 7);
            config.addProperty("interval", 0);
            config.add("end_at", null);
            host.server.support.setDiagnosticsConfig(config);
            // the server answers the diagnostics requests once the driver's realtime connection is
            // subscribed (the web socket check needs it)
            CountDownLatch held = new CountDownLatch(1);
            // The gate thread takes the monitor of the server's support object and holds it until
            // the client subscribes or 1000 sleeps of 20 ms pass, about 20 seconds. Per the
            // comments, the server needs that lock to answer diagnostics requests, so they wait
            // until subscription.
            Thread gate = new Thread(() -> {
                synchronized (host.server.support) {
                    held.countDown();
                    try {
                        for (int i = 0; i < 1000 && !host.client().isSubscribed(); i++) Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            gate.start();
            // Waiting on the latch ensures the gate holds the lock before the shift starts;
            // without it, diagnostics requests could be answered before the connection subscribes.
            held.await();

            host.onShift();
            // idles the main looper until the connection has subscribed: reading the reports needs
            // the lock the gate holds until then
            SdkHost.await(() -> host.client().isSubscribed());

            // Reading the reports also needs the lock, so this wait can pass only after the gate
            // has released it.
            SdkHost.await(() -> !host.server.support.diagnosticReports().isEmpty());
            List<JsonObject> reports = host.server.support.diagnosticReports();
            assertEquals(1, reports.size());
            JsonArray results = null;
            // The results are taken from whichever top-level field of the report holds an array;
            // if several do, the last one iterated wins.
            for (java.util.Map.Entry<String, JsonElement> entry : reports.get(0).entrySet()) {
                if (entry.getValue().isJsonArray()) results = entry.getValue().getAsJsonArray();
            }
            // Six results are expected for configuration type 7, and each must carry success true.
            assertEquals(6, results.size());
            for (JsonElement result : results) assertTrue(result.toString(), result.getAsJsonObject().get("success").getAsBoolean());
        } finally {
            host.close();
        }
    }

    @Test
    public void withoutAConnectionARunOnlyCountsAnAttempt() throws Exception {
        BringgKeyValueStorage kvs = new BringgKeyValueStorage(context, Runnable::run);
        try (ServerConnection connection = new ServerConnection()) {
            // Every call on this client returns false, so any boolean query on it answers false.
            RealTimeClient closed = proxy(RealTimeClient.class, (p, method, args) -> false);
            BringgDiagnoseLogger logger = new BringgDiagnoseLogger(kvs);
            ApiHealthChecker checker = new ApiHealthChecker(new BringgApiDiagnoseRunner(connection.http, closed, () -> true,
                    GsonUtil.getGson()), logger, new NetworkConnectivityLiveData(context, () -> false), executors);
            // The request count is taken before the run, so the last assertion can show that the
            // run sent nothing.
            int requestsBefore = connection.server.received().size();
            AtomicReference<DiagnoseResult> result = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);

            checker.runTask(7, r -> {
                result.set(r);
                done.countDown();
            });

            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertFalse(result.get().isSuccess());
            assertEquals(-1, result.get().time);
            assertEquals(1, logger.getAttempts());
            assertEquals(requestsBefore, connection.server.received().size());
            // stop is called inside the try block, so the checker is stopped before
            // try-with-resources closes the connection.
            checker.stop();
        }
    }
}
