package evlaria.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import evlaria.NetFixture;
import evlaria.controllers.AnalyticsController;
import evlaria.driver.SdkHost;
import evlaria.driver.model.result.TaskAcceptResult;
import evlaria.driver.model.result.TaskRejectResult;
import evlaria.location.ServerConnection;
import evlaria.location.beacon.BeaconEvent;
import evlaria.models.ConfigurationJsonTest;
import evlaria.models.configuration.Configuration;
import evlaria.server.DriverApiServer;
import evlaria.server.RealtimeServer;
import evlaria.util.BatchReporter;

/**
 * Analytics events go through AnalyticsJobService's work queue to the server: the task broadcasts
 * the SDK gets and answers, and beacon sightings collected in batches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.CapturingJobScheduler.class)
public class AnalyticsTest {

    /** The platform's job scheduler, keeping the work each job was given. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearWork() {
        CapturingJobScheduler.work.clear();
        shadowOf(Looper.getMainLooper()).idle(); // work posted to the main thread runs
    }

    /** Runs the queued work as the job service would, and clears the queue. */
    private void runQueuedWork() {
        AnalyticsJobService service = Robolectric.buildService(AnalyticsJobService.class).create().get();
        for (JobWorkItem item : CapturingJobScheduler.work) service.onHandleWork(item.getIntent());
        CapturingJobScheduler.work.clear();
    }

    /** The bodies posted to the path, once count of them came in (the request queue sends in the background). */
    private static List<JsonObject> posted(DriverApiServer server, String path, int count) {
        NetFixture.await(() -> posted(server, path).size() >= count);
        return posted(server, path);
    }

    private static List<JsonObject> posted(DriverApiServer server, String path) {
        List<JsonObject> bodies = new ArrayList<>();
        for (DriverApiServer.Received received : server.received()) {
            if (received.method.equals("POST") && received.path.equals("/api" + path)) {
                bodies.add(JsonParser.parseString(received.body).getAsJsonObject());
            }
        }
        return bodies;
    }

    @Test
    public void taskBroadcastsAreReported() throws Exception {
        // with lean task updates the broadcast names the task and the SDK fetches it
        JsonObject configuration = JsonParser.parseString("{\"feature_flags\":{\"lean_task_updates\":true}}").getAsJsonObject();
        try (RealtimeServer realtime = RealtimeServer.start(); SdkHost host = new SdkHost(configuration)) {
            host.onShift(realtime);
            CapturingJobScheduler.work.clear();

            // the dispatcher broadcasts two open tasks to the drivers: one is accepted, the other rejected
            for (long id : new long[]{300, 301}) {
                JsonObject task = host.addTask(id, id * 10 + 1);
                task.addProperty("user_id", 0);
                task.addProperty("customer_id", 5);
                host.server.broadcast(id);
                host.awaitTask(id);
            }
            AtomicReference<TaskAcceptResult> accepted = new AtomicReference<>();
            host.sdk.getTask().acceptTask(300, accepted::set);
            assertTrue(SdkHost.await(accepted).getSuccess());
            AtomicReference<TaskRejectResult> rejected = new AtomicReference<>();
            host.sdk.getTask().rejectTask(301, rejected::set);
            assertTrue(SdkHost.await(rejected).getSuccess());
            assertTrue(posted(host.server, "/analytics/task_broadcast").isEmpty()); // not before the job runs

            SdkHost.await(() -> CapturingJobScheduler.work.size() == 4);
            runQueuedWork();

            List<String> broadcasts = new ArrayList<>();
            for (JsonObject event : posted(host.server, "/analytics/task_broadcast", 4)) {
                broadcasts.add(event.get("task_id").getAsLong() + " " + event.get("event_type").getAsInt());
            }
            // displayed (0) as each arrives, then accepted (1) and rejected (2)
            assertEquals(Arrays.asList("300 0", "301 0", "300 1", "301 2"), broadcasts);
        }
    }

    @Test
    public void aDeclinedBroadcastIsNotOfferedAgain() throws Exception {
        try (RealtimeServer realtime = RealtimeServer.start(); SdkHost host = new SdkHost(new JsonObject())) {
            host.onShift(realtime);
            for (long id : new long[]{300, 301}) {
                JsonObject task = host.addTask(id, id * 10 + 1);
                task.addProperty("user_id", 0);
                task.addProperty("customer_id", 5);
            }

            host.server.broadcast(300);
            assertTrue(((evlaria.models.tasks.Task) host.awaitTask(300)).isBroadcast()); // lean updates off: the task as sent
            host.client().getTaskActions().decline(300);
            SdkHost.await(() -> host.server.received().stream().anyMatch(r -> r.toString().equals("POST /api/tasks/300/decline")));
            // the dispatcher broadcasts both again: only the other one reaches the driver
            host.server.broadcast(300);
            host.server.broadcast(301);
            host.awaitTask(301);
            assertTrue(host.sdk.getData().getTaskList().getValue().stream().noneMatch(t -> t.getId() == 300));
        }
    }

    @Test
    public void beaconSightingsAreSentInBatches() throws Exception {
        Configuration configuration = new Configuration(new JSONObject("{}"), ConfigurationJsonTest.APP);
        try (ServerConnection connection = new ServerConnection()) {
            new AnalyticsController(context, () -> configuration, connection.api); // as the SDK client makes it
            BatchReporter<BeaconEvent> batches = new BatchReporter<>(
                    events -> AnalyticsJobService.Companion.enqueueWork(context, events), 3, 60_000);
            batches.add(new BeaconEvent("home-1", "ALT_BEACON", 1.5, 1000L));
            batches.add(new BeaconEvent("home-1", "ALT_BEACON", 0.8, 2000L));
            assertTrue(CapturingJobScheduler.work.isEmpty()); // the batch is not full
            batches.add(new BeaconEvent("home-1", "NATIVE", null, 3000L));
            batches.add(new BeaconEvent("home-2", "NATIVE", 4.0, 4000L));
            assertEquals(1, CapturingJobScheduler.work.size());
            batches.timerTask.run(); // the batch delay elapses: the rest goes as a second batch
            assertEquals(2, CapturingJobScheduler.work.size());

            runQueuedWork();

            List<JsonObject> batchesSent = posted(connection.server, "/analytics/beacon_events", 2);
            assertEquals(2, batchesSent.size());
            JsonArray first = batchesSent.get(0).getAsJsonArray("events");
            assertEquals(3, first.size());
            assertEquals(0.8, first.get(1).getAsJsonObject().get("distance").getAsDouble(), 0.001);
            assertEquals("NATIVE", first.get(2).getAsJsonObject().get("detector").getAsString());
            assertEquals("home-2", batchesSent.get(1).getAsJsonArray("events").get(0).getAsJsonObject().get("beacon_id").getAsString());
        }
    }
}
