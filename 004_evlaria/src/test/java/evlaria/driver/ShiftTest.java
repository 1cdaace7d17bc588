/*
 * Tests that drive the driver's shift through the SDK and check the result on the server's side.
 * Each test gets a fresh SdkHost from setUp, which tearDown closes. Callback results are caught in
 * an AtomicReference and read with SdkHost.await. The driver only reads as online after
 * runStartedService has run the service the SDK started. currentShiftId gives 0 while no shift is
 * open on the server.
 */
package evlaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.driver.model.result.ShiftEndResult;
import evlaria.driver.model.result.ShiftStartResult;
import evlaria.shift.Shift;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The driver's shift through driverSdk(): start, the status the server holds, end, and a start
 * refused by the actions due before it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
    /**
     * Replaced in each test; the refusal test closes it and builds its own.
     */
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        // The empty configuration has no user_state_actions, so startShift in startShift is not
        // held back.
        host = new SdkHost(new JsonObject());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startShift() {
        assertTrue(host.login().getSuccess());
        AtomicReference<ShiftStartResult> result = new AtomicReference<>();
        // startShift answers through a callback; result::set stores the answer for SdkHost.await.
        host.sdk.getShift().startShift(result::set);
        assertTrue(SdkHost.await(result).getSuccess());
        // A nonzero id shows that the server opened a shift for this driver.
        assertNotEquals(0, host.server.currentShiftId(host.driver));
        // the SDK started its foreground service; once it runs the driver is online
        SdkHost.runStartedService();
        assertTrue(SdkHost.await(host.sdk.getData().getOnline(), online -> online));
    }

    @Test
    public void shiftStatusFollowsTheServer() {
        // The driver is put on shift on the server before login, so this test never calls
        // startShift.
        host.server.setOnShift(host.driver, true);
        assertTrue(host.login().getSuccess());
        SdkHost.runStartedService();
        assertTrue(SdkHost.await(host.sdk.getData().getOnline(), online -> online));
        // Lets earlier work finish before the server turns the shift off.
        host.settle();
        // the dispatcher ends the shift: the next status sync takes the driver offline
        host.server.setOnShift(host.driver, false);
        assertFalse(host.shiftStatus().isOn());
        // await returns the value once the predicate holds, so here that value is false.
        assertFalse(SdkHost.await(host.sdk.getData().getOnline(), online -> !online));
    }

    @Test
    public void endShift() {
        host.server.setOnShift(host.driver, true);
        assertTrue(host.login().getSuccess());
        SdkHost.runStartedService();
        // Waiting for online first means endShift finds an open shift.
        SdkHost.await(host.sdk.getData().getOnline(), online -> online);
        AtomicReference<ShiftEndResult> result = new AtomicReference<>();
        host.sdk.getShift().endShift(result::set);
        assertTrue(SdkHost.await(result).getSuccess());
        // 0 means the server holds no open shift after endShift.
        assertEquals(0, host.server.currentShiftId(host.driver));
        SdkHost.await(host.sdk.getData().getOnline(), online -> !online);
    }

    @Test
    public void startRefusedUntilTheActionsDueBeforeItAreShown() throws Exception {
        // The host from setUp is closed, because this test needs a configuration with one
        // mandatory action.
        host.close();
        JsonObject action = new JsonObject();
        action.addProperty("id", 31);
        action.addProperty("title", "Vehicle check");
        action.addProperty("value", "form");
        action.addProperty("mandatory", true);
        action.addProperty("rule", 0);
        JsonArray actions = new JsonArray();
        actions.add(action);
        JsonObject configuration = new JsonObject();
        configuration.add("user_state_actions", actions);
        host = new SdkHost(configuration);
        assertTrue(host.login().getSuccess());
        AtomicReference<ShiftStartResult> result = new AtomicReference<>();
        host.sdk.getShift().startShift(result::set);
        ShiftStartResult refused = SdkHost.await(result);
        // The refused result names the pending actions; the first has the id 31 configured above.
        assertEquals(ShiftStartResult.Error.ACTIONS_NOT_DISPLAYED, refused.getError());
        assertEquals(31L, refused.getActions().iterator().next().getId());
        // A refused start opens no shift on the server.
        assertEquals(0, host.server.currentShiftId(host.driver));
    }
}
