/*
 * Checks the data and authentication facades the way a host app sees them. Live data reports not
 * logged in and no tasks before login. After going on shift it shows the user, task 100 and its
 * waypoint 11. A wrong password is refused and leaves no session on the server, while the right
 * one logs the driver in.
 */
package evlaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import evlaria.driver.model.result.DriverLoginResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The example host: DriverSdkProvider.init(app, notificationProvider) (in {@link SdkHost}), then
 * driverSdk() logs in, starts a shift and shows the driver's open tasks, as the host observes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverSdkStartTest {
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost(new JsonObject());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void initAndTheLiveDataTheHostObserves() {
        host.addTask(100, 11, 12);
        // Before login the login live data first holds false, and the task list is empty even
        // though the server already has task 100.
        assertFalse(SdkHost.await(host.sdk.getData().getLogin(), login -> true));
        assertTrue(SdkHost.await(host.sdk.getData().getTaskList(), tasks -> true).isEmpty());

        host.onShift();
        // The predicate passes only true, so this waits for login to complete instead of taking an
        // earlier false.
        assertTrue(SdkHost.await(host.sdk.getData().getLogin(), login -> login));
        assertEquals("Dana", SdkHost.await(host.sdk.getData().getUser(), user -> true).getName());
        assertEquals("Task 100", host.awaitTask(100).getTitle());
        // Waypoint 11 is task 100's first waypoint, reached through the data facade once the task
        // has loaded.
        assertEquals(11, SdkHost.await(host.sdk.getData().waypoint(11), waypoint -> true).getId());
    }

    @Test
    public void loginThroughTheFacade() {
        AtomicReference<DriverLoginResult> refused = new AtomicReference<>();
        // The wrong password must come back as INVALID_CREDENTIALS, not as some other error.
        host.sdk.getAuthentication().loginWithEmail("dana@example.com", "wrong", refused::set);
        assertEquals(DriverLoginResult.Error.INVALID_CREDENTIALS, SdkHost.await(refused).getError());
        assertFalse(host.server.isLoggedIn(host.driver));

        // login() uses the password the host registered, so it should succeed and open a server
        // session.
        assertTrue(host.login().getSuccess());
        assertTrue(host.server.isLoggedIn(host.driver));
        assertTrue(SdkHost.await(host.sdk.getData().getLogin(), login -> login));
    }
}
