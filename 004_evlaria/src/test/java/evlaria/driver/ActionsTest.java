/*
 * Drives the driver SDK's action, admin-message and payment-history facades against the local
 * server and checks what the server stores. Each test starts from a fresh host with task 100,
 * whose waypoints are 11 (pickup) and 12 (drop-off), and the host closes again after the test.
 * Most tests first go on shift and wait for the task. They then make an SDK call, wait for its
 * callback or live data, and poll the server's copy of the task until the expected change shows.
 * The offline test holds the server's lock so that the network can drop while a request is still
 * pending.
 */
package evlaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.driver.actions.DriverActionData;
import evlaria.driver.model.result.NoteResult;
import evlaria.driver.model.result.TaskAcceptResult;
import evlaria.history.payments.models.PaymentsHistoryResponse;
import evlaria.models.enums.ImageType;
import evlaria.server.RealtimeServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The driver's forms, notes and images, the dispatcher's messages and the payment history, through driverSdk(). */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private SdkHost host;
    /**
     * Points at task 100's first waypoint, 11, which addTask made the pickup.
     */
    private final DriverActionData atPickup = new DriverActionData.Builder().taskId(100).waypointId(11).build();

    @Before
    public void setUp() throws Exception {
        host = new SdkHost(new JsonObject());
        host.addTask(100, 11, 12);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * The server's task has no task_notes array until the first note arrives, so an empty array
     * stands in and size checks work before then.
     */
    private JsonArray serverNotes() {
        JsonArray notes = host.server.task(100).getAsJsonArray("task_notes");
        return notes == null ? new JsonArray() : notes;
    }

    @Test
    public void submitAForm() throws Exception {
        host.onShift();
        host.awaitTask(100);
        // The predicate accepts any value, so this returns the first non-null result the live data
        // holds.
        NoteResult result = SdkHost.await(host.sdk.getActions().createForm(atPickup, new JSONObject("{\"seal\":\"intact\"}")), r -> true);
        assertTrue(result.toString(), result.getSuccess());
        // A successful result alone is not enough; the test keeps polling until the server's first
        // waypoint actually carries a forms array.
        SdkHost.await(() -> host.server.task(100).getAsJsonArray("way_points").get(0).getAsJsonObject().has("forms"));
        JsonElement form = host.server.task(100).getAsJsonArray("way_points").get(0).getAsJsonObject().getAsJsonArray("forms").get(0);
        // The server keeps the form's data as a JSON string, so it is parsed again to read the
        // seal field.
        assertEquals("intact", new JSONObject(form.getAsJsonObject().get("data").getAsString()).getString("seal"));
    }

    @Test
    public void addANoteAndAnImage() {
        host.onShift();
        host.awaitTask(100);
        AtomicReference<NoteResult> noted = new AtomicReference<>();
        host.sdk.getActions().submitNote(atPickup, "Left at the back door", noted::set);
        assertTrue(SdkHost.await(noted).getSuccess());
        SdkHost.await(() -> serverNotes().size() == 1);
        assertEquals("Left at the back door", serverNotes().get(0).getAsJsonObject().get("note").getAsString());

        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        AtomicReference<NoteResult> imaged = new AtomicReference<>();
        host.sdk.getActions().submitImage(atPickup, ImageType.PHOTO, photo, null, imaged::set);
        assertTrue(SdkHost.await(imaged).getSuccess());
        // the multipart upload: the image part and the waypoint it belongs to
        SdkHost.await(() -> serverNotes().size() == 2);
        JsonObject image = serverNotes().get(1).getAsJsonObject();
        // The image field must parse as an integer greater than zero.
        assertTrue(image.toString(), Integer.parseInt(image.get("image").getAsString()) > 0);
        assertEquals("11", image.get("way_point_id").getAsString());
    }

    @Test
    public void aNoteMadeOfflineIsSentWhenTheNetworkReturns() {
        host.onShift();
        host.awaitTask(100);
        AtomicReference<TaskAcceptResult> accepted = new AtomicReference<>();
        host.sdk.getTask().acceptTask(100, accepted::set);
        SdkHost.await(accepted);
        // Holding the server's monitor while the note is submitted puts the note behind the
        // unfinished start request.
        synchronized (host.server) {
            // the task's start is on its way (the server holds it) when the network goes
            host.sdk.getTask().startTask(100);
            // The network only goes off after the start request has reached the server, so that
            // request is still pending when it does.
            SdkHost.await(() -> host.server.received().stream().anyMatch(r -> r.path.endsWith("/tasks/100/start")));
            NetFixture.setNetwork(false);
            host.sdk.getActions().submitNote(atPickup, "Left at the back door", result -> { });
        }
        // The condition never holds, so this only lets time pass for the SDK to try and fail to
        // send while offline.
        NetFixture.await(() -> false, 1000);
        assertEquals("sent while offline", 0, serverNotes().size());

        // Once the network is back the note must arrive, and exactly once, since the wait is for a
        // size of exactly one.
        NetFixture.setNetwork(true);
        SdkHost.await(() -> serverNotes().size() == 1);
    }

    @Test
    public void anAdminMessageReachesItsListener() throws Exception {
        // Try-with-resources closes the realtime server at the end even when an assertion fails.
        try (RealtimeServer realtime = RealtimeServer.start()) {
            AtomicReference<String> heard = new AtomicReference<>();
            // The listener is registered before going on shift, so it is already in place when the
            // announcement is emitted.
            host.sdk.getAdminMessages().registerListener((id, author, message, time) -> heard.set(author + ": " + message));
            host.onShift(realtime);
            realtime.emit(RealTimeAPI.EVENT_EMPLOYEE_ANNOUNCEMENT,
                    "{\"id\":77,\"from_user\":\"Dispatch\",\"message\":\"Road closed on Main St\",\"send_date\":\"2026-01-05T10:00:00.000Z\"}");
            assertEquals("Dispatch: Road closed on Main St", SdkHost.await(heard));
            // The message list live data is awaited until it is non-empty, and its first entry
            // must carry the emitted id 77.
            assertEquals(77, SdkHost.await(host.sdk.getAdminMessages().getMessages(), list -> !list.isEmpty()).get(0).getId());
        }
    }

    @Test
    public void paymentsHistory() {
        // A done task with a tip of 2.5 and a delivery rate of 6 should give one delivery and a
        // total of 6 + 2.5 = 8.5.
        host.server.task(100).addProperty("status", 4);
        host.server.task(100).addProperty("tip", 2.5);
        host.server.taskApi.setDeliveryRate(6f);
        host.onShift();
        AtomicReference<PaymentsHistoryResponse> daily = new AtomicReference<>();
        // the host asks off the main thread: the call waits for the server
        new Thread(() -> daily.set(host.sdk.getPaymentsHistory().getDailyPaymentsHistory())).start();
        PaymentsHistoryResponse history = SdkHost.await(daily);
        assertEquals(1, history.getPayments().getDeliveries().getAmount());
        assertEquals(8.5f, history.getPayments().getTotal(), 0.001f);
    }
}
