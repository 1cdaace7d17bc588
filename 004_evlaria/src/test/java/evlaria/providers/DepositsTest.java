/*
 * Checks that a deposit the server refuses reaches the caller through the error callback, carrying
 * the same id it was submitted with. setUp logs in through an SdkHost built from an empty JSON
 * config and tearDown closes it; the test hands the callback an AtomicReference and blocks on it
 * with SdkHost.await.
 */
package evlaria.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import evlaria.driver.SdkHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The driver's cash deposits through the SDK client, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DepositsTest {
    /**
     * Created fresh in setUp and closed in tearDown, so no client state carries over between
     * tests.
     */
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost(new JsonObject());
        // Provider calls need a logged-in client, so a failed login stops the test here, before
        // its body runs.
        assertTrue(host.login().getSuccess());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void aRefusedDepositReachesTheCaller() {
        // the stand-in serves no /driver_deposits: the submit fails (404)
        AtomicReference<Long> failed = new AtomicReference<>();
        // The id 31 is what the error callback must hand back.
        host.client().getUserDepositsProvider().submitDeposit(31, 19.75f, Collections.singletonList(100L), new byte[]{1, 2, 3},
                new SubmitDepositCallback() {
                    @Override
                    public void onDepositSubmitted(JSONObject response) {
                        // Throwing here makes a submit that unexpectedly succeeds fail the test.
                        throw new AssertionError("submitted: " + response);
                    }

                    @Override
                    public void onDepositSubmitError(long id, int errorCode) {
                        failed.set(id);
                    }
                });
        // await returns the value once the callback has set it, and the cast unboxes the Long for
        // the comparison.
        assertEquals(31L, (long) SdkHost.await(failed));
    }
}
