/*
 * Checks that the connectivity checker reports online only while the local server answers its ping
 * normally. The checker is pointed at the server through a system property before it is built. The
 * same checker is then asked again after the server switches to captive-portal mode and after the
 * server is shut down.
 */
package evlaria.connection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evlaria.server.DriverApiServer;

/** The generate_204 ping: online on an empty 204, offline behind a captive portal or with no server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityPingTest {
    private DriverApiServer server;

    @After
    public void tearDown() {
        // The property is process-wide, so clearing it keeps later tests from pinging the address
        // of a closed server.
        System.clearProperty("evlaria.connectivity.url");
        if (server != null) server.close();
    }

    @Test
    public void pingTellsOnlineFromCaptivePortalAndNoServer() throws Exception {
        server = DriverApiServer.start();
        System.setProperty("evlaria.connectivity.url", server.connectivityUrl());
        ConnectivityCheckerByGoogle checker = new ConnectivityCheckerByGoogle();

        assertTrue(checker.hasActiveConnection());

        server.setCaptivePortal(true);
        assertFalse(checker.hasActiveConnection());

        server.close();
        // Nulling the field keeps tearDown from closing the server a second time.
        server = null;
        assertFalse(checker.hasActiveConnection());
    }
}
