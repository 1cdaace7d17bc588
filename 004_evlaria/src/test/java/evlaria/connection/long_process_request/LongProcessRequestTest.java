package evlaria.connection.long_process_request;

import static evlaria.NetFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.connection.http.models.WrappedResponse;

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
    private NetFixture net;

    @Before
    public void setUp() throws Exception {
        JsonObject flags = new JsonObject();
        flags.addProperty("enable_long_process_request", true);
        flags.addProperty("enable_polling_long_process_request", true);
        JsonObject configuration = new JsonObject();
        configuration.add("feature_flags", flags);
        net = new NetFixture(configuration);
        net.login();
    }

    @After
    public void tearDown() {
        net.close();
    }

    @Test
    public void aLongRequestIsPolledUntilItsAnswerComes() {
        AtomicReference<AlraVioResponse> answer = new AtomicReference<>();
        net.alraVioRequestMonitor.setAlraVioListenerForAllRequests(answer::set);
        net.server.answerLater("/shift");

        WrappedResponse accepted = net.http.sendAPIPostRequest("/shift", new JsonObject(), 0L);
        assertEquals(202, accepted.getStatusCode());
        assertNull(answer.get());

        net.server.finishLongProcesses();
        await(() -> answer.get() != null, 15000);

        AlraVioResponse response = answer.get();
        assertEquals(accepted.getJsonContent().optString("long_process_id"), response.id);
        assertTrue(response.isSuccess());
        JSONObject shift = response.response.optJSONObject("shift");
        assertTrue(shift.optBoolean("on"));
        assertEquals(net.server.currentShiftId(net.driver), shift.optLong("id"));
    }
}
