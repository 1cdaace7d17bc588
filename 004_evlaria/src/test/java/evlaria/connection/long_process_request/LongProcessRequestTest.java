/*
 * Builds an SdkHost whose configuration turns on both long-process feature flags, then puts the
 * driver on shift with task 100. The server is told to defer its answer to a note submission. The
 * test reads the process id from the SDK's first poll request and lets the server finish the
 * process. It then checks that the response delivered to the all-requests callback carries that id
 * and the note text.
 */
package evlaria.connection.long_process_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.driver.SdkHost;
import evlaria.driver.actions.DriverActionData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A request the server answers as a long process is polled until it is done, and its answer
 * reaches the callback for all requests.
 */
@RunWith(RobolectricTestRunner.class)
public class LongProcessRequestTest {
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        JsonObject flags = new JsonObject();
        flags.addProperty("enable_long_process_request", true);
        flags.addProperty("enable_polling_long_process_request", true);
        JsonObject configuration = new JsonObject();
        configuration.add("feature_flags", flags);
        host = new SdkHost(configuration);
        host.addTask(100, 11, 12);
        host.onShift();
        // Waiting for task 100 first means submitNote acts on a task the SDK already holds.
        host.awaitTask(100);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void aLongRequestIsPolledUntilItsAnswerComes() {
        AtomicReference<AlraVioResponse> answer = new AtomicReference<>();
        host.client().setAlraVioResponseCallbackForAllRequests(answer::set);
        // The server answers this path as a long process instead of with the note result, which is
        // what makes the SDK start polling.
        host.server.answerLater("/tasks/100/notes");

        // The action's own result callback ignores its value; the answer is checked only through
        // the all-requests callback set above.
        host.sdk.getActions().submitNote(new DriverActionData.Builder().taskId(100).waypointId(11).build(),
                "Left at the back door", result -> { });
        // the SDK polls for the process the server started
        SdkHost.await(() -> host.server.received().stream().anyMatch(r -> r.path.startsWith("/api/long_process?ids=")));
        // The id is everything after "ids=" in the first poll path; a path of
        // /api/long_process?ids=abc gives "abc".
        String polled = host.server.received().stream().filter(r -> r.path.startsWith("/api/long_process?ids="))
                .findFirst().get().path.substring("/api/long_process?ids=".length());
        // Until finishLongProcesses runs, polling must not have produced an answer.
        assertNull(answer.get());

        host.server.finishLongProcesses();
        // the SDK polls every 5 seconds
        NetFixture.await(() -> answer.get() != null, 15000);
        // The 15000 ms limit above covers three of the 5-second polls; this call then just returns
        // the value already set.
        AlraVioResponse response = SdkHost.await(answer);
        assertEquals(polled, response.id);
        assertTrue(response.isSuccess());
        // The optJSONObject and optJSONArray chain gives null on an absent key, so a response
        // without task notes fails the test with an exception, not a false comparison.
        JSONObject note = response.response.optJSONObject("task").optJSONArray("task_notes").optJSONObject(0);
        assertEquals("Left at the back door", note.optString("note"));
    }
}
