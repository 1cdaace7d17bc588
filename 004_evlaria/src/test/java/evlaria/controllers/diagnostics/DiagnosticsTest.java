package evlaria.controllers.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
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
import evlaria.connection.realtime.api.RealTimeEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallbackSdk;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.diagnostics.DiagnoseResult;
import evlaria.gson.util.GsonUtil;
import evlaria.location.ServerConnection;
import evlaria.storage.kvs.BringgKeyValueStorage;

/**
 * Diagnostics run the server asks for: the REST tests and the test events pushed back over the
 * realtime connection, reported to the server; without a connection a run only counts an attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, Runnable::run);

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void theRequestedDiagnosticsRunAndTheirReportReachesTheServer() throws Exception {
        BringgKeyValueStorage kvs = new BringgKeyValueStorage(context, Runnable::run);
        try (ServerConnection connection = new ServerConnection()) {
            RealTimeClient subscribed = proxy(RealTimeClient.class, (p, method, args) -> method.getName().equals("isSubscribed"));
            BringgApiDiagnoseRunner runner = new BringgApiDiagnoseRunner(connection.http, subscribed, () -> true, GsonUtil.getGson());
            BringgDiagnoseLogger logger = new BringgDiagnoseLogger(kvs);
            ApiHealthChecker checker = new ApiHealthChecker(runner, logger, new NetworkConnectivityLiveData(context, () -> true), executors);
            // the server's test events come over the realtime connection to its event dispatcher
            RealTimeEventDispatcher dispatcher = new RealTimeEventDispatcher(proxy(RealTimeEventCallback.class, (p, m, a) -> null),
                    proxy(RealTimeEventCallbackSdk.class, (p, method, args) -> {
                        if (method.getName().equals("onTestEvent")) checker.onTestEvent();
                        return null;
                    }), (shiftId, deviceId) -> { });
            connection.server.support.onTestEvent(event -> dispatcher.onEvent(event, new JSONObject()));
            JsonObject config = new JsonObject();
            config.addProperty("type", 7);
            config.addProperty("interval", 0);
            config.add("end_at", null);
            connection.server.support.setDiagnosticsConfig(config);

            checker.start();

            List<JsonObject> reports = connection.server.support.diagnosticReports();
            for (int i = 0; i < 100 && reports.isEmpty(); i++) {
                Thread.sleep(50);
                reports = connection.server.support.diagnosticReports();
            }
            assertEquals(1, reports.size());
            JsonArray results = null;
            for (java.util.Map.Entry<String, JsonElement> entry : reports.get(0).entrySet()) {
                if (entry.getValue().isJsonArray()) results = entry.getValue().getAsJsonArray();
            }
            assertEquals(6, results.size());
            for (JsonElement result : results) assertTrue(result.toString(), result.getAsJsonObject().get("success").getAsBoolean());
            assertFalse(checker.isRunningDiagnostic());
            checker.stop();
        }
    }

    @Test
    public void withoutAConnectionARunOnlyCountsAnAttempt() throws Exception {
        BringgKeyValueStorage kvs = new BringgKeyValueStorage(context, Runnable::run);
        try (ServerConnection connection = new ServerConnection()) {
            RealTimeClient closed = proxy(RealTimeClient.class, (p, method, args) -> false);
            BringgDiagnoseLogger logger = new BringgDiagnoseLogger(kvs);
            ApiHealthChecker checker = new ApiHealthChecker(new BringgApiDiagnoseRunner(connection.http, closed, () -> true,
                    GsonUtil.getGson()), logger, new NetworkConnectivityLiveData(context, () -> false), executors);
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
            checker.stop();
        }
    }
}
