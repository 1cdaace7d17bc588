/*
 * Tests the basic-auth configuration against a CrmServer built for each test with one user. It
 * covers login giving a session and the API version taken from the URL, and the mapping of login
 * failures to ConnectionExceptionCode values. It also covers validation of the session and of Apex
 * class names, logout when the session is recreated, and the cached variant's keep-alive ping.
 * Each test makes its own config and server, so call counts start fresh.
 */
package org.mule.modules.salesforce.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crmserver.CrmServer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.CredentialExpiredException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;

public class BasicAuthConfigTest {
    private CrmServer crm;

    @Before
    public void startServer() throws Exception {
        crm = new CrmServer(0);
        crm.addUser("ann@example.com", "secret", "TOKEN");
    }

    @After
    public void stopServer() throws Exception {
        crm.close();
    }

    @Test
    public void connectGetsSessionAndApiVersionFromUrl() throws Exception {
        SalesforceBasicAuthConfig config = new SalesforceBasicAuthConfig();
        // Asking for the 48.0 login URL is what lets the next assertions expect API version 48.0.
        config.connect("ann@example.com", "secret", "TOKEN", crm.getLoginUrl("48.0"), null, null);

        assertNotNull(config.getSessionId());
        assertEquals(48.0, config.getApiVersion(), 0);
        assertTrue(config.isConnected());
        config.getPartnerConnection().getServerTimestamp();
    }

    @Test
    public void loginFailuresMapToTheirCodes() {
        assertEquals(ConnectionExceptionCode.INCORRECT_CREDENTIALS, connectFailure("ann@example.com", "wrong", crm.getLoginUrl("51.0")));
        // The reserved .invalid domain never resolves, so this connect fails on the host lookup
        // and maps to UNKNOWN_HOST.
        assertEquals(ConnectionExceptionCode.UNKNOWN_HOST, connectFailure("ann@example.com", "secret", "http://no-such-host.invalid/services/Soap/u/51.0"));
        // The CRM lets an expired password log in and refuses the session's calls; only a
        // CredentialExpiredException cause gives CREDENTIALS_EXPIRED.
        assertEquals(ConnectionExceptionCode.CREDENTIALS_EXPIRED, new SalesforceBasicAuthConfig().getExceptionCode(new CredentialExpiredException()));
        assertEquals(ConnectionExceptionCode.UNKNOWN, connectFailure("ann@example.com", "secret", crm.getLoginUrl("99.0")));
    }

    private ConnectionExceptionCode connectFailure(String username, String password, String url) {
        try {
            new SalesforceBasicAuthConfig().connect(username, password, "TOKEN", url, null, null);
        } catch (ConnectionException e) {
            return e.getCode();
        }
        throw new AssertionError("connected");
    }

    @Test
    public void validateConfigurationChecksSessionAndApexClasses() throws Exception {
        SalesforceBasicAuthConfig config = new SalesforceBasicAuthConfig();
        config.validateConfiguration("ann@example.com", "secret", "TOKEN", crm.getLoginUrl("51.0"), null, null);

        // The first validation, with no Apex classes set, passes; a name containing a space must
        // then fail with "Invalid Apex class name".
        config.setApexClassNames(Collections.singletonList("Invoice Service"));
        assertValidationFails(config, "Invalid Apex class name");

        config.setApexClassNames(Collections.singletonList("acme__InvoiceService"));
        // With a well-formed name, expiring the password makes the session's calls fail, so
        // validation now reports the expired password instead.
        crm.expirePassword("ann@example.com");
        assertValidationFails(config, "password has expired");
    }

    private void assertValidationFails(SalesforceBasicAuthConfig config, String message) {
        try {
            config.validateConfiguration("ann@example.com", "secret", "TOKEN", crm.getLoginUrl("51.0"), null, null);
            fail("validated");
        } catch (ConnectionException e) {
            // Both validation failures carry UNKNOWN, so only the message tells them apart.
            assertEquals(ConnectionExceptionCode.UNKNOWN, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void recreateSessionLogsOutUnlessInvalidationIsDisabled() throws Exception {
        SalesforceBasicAuthConfig config = new SalesforceBasicAuthConfig();
        config.connect("ann@example.com", "secret", "TOKEN", crm.getLoginUrl("51.0"), null, null);
        com.sforce.soap.partner.PartnerConnection first = config.getPartnerConnection();

        config.recreateSession();
        // Recreating must log in again with a new session id and log the old one out, which the
        // server counts once and which makes the first connection's calls fail.
        assertNotEquals(first.getConfig().getSessionId(), config.getSessionId());
        assertEquals(1, crm.calls("logout"));
        assertSessionEnded(first);

        // With invalidation disabled, destroying the session leaves the logout count at one and
        // the second connection usable, although the config reports it is no longer connected.
        config.setDisableSessionInvalidation(true);
        com.sforce.soap.partner.PartnerConnection second = config.getPartnerConnection();
        config.destroySession();
        assertFalse(config.isConnected());
        assertEquals(1, crm.calls("logout"));
        second.getServerTimestamp();
    }

    private static void assertSessionEnded(com.sforce.soap.partner.PartnerConnection connection) {
        try {
            connection.getServerTimestamp();
            fail("session still valid");
        } catch (com.sforce.ws.ConnectionException expected) {
        }
    }

    /**
     * No initial delay and one ping per second, so pings show up within a few seconds of
     * connecting.
     */
    private CachedSalesforceBasicAuthConfig connectedWithKeepAliveEverySecond() throws Exception {
        CachedSalesforceBasicAuthConfig config = new CachedSalesforceBasicAuthConfig();
        config.setUseKeepAlive(true);
        config.setInitialDelay(0);
        config.setKeepAliveRequestFrequency(1);
        config.connect("ann@example.com", "secret", "TOKEN", crm.getLoginUrl("51.0"), null, null);
        return config;
    }

    @Test
    public void cachedConfigKeepsSessionAliveAndDropsDeadOne() throws Exception {
        CachedSalesforceBasicAuthConfig config = connectedWithKeepAliveEverySecond();

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for two pings for up to ten seconds instead of sleeping a fixed time, so a slow
        // machine still passes.
        while (crm.calls("getServerTimestamp") < 2 && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(crm.calls("getServerTimestamp") >= 2);
        assertTrue(config.isConnected());

        crm.invalidateSessions();
        // The check follows the invalidation with no wait, so isConnected itself has to notice the
        // dead session.
        assertFalse(config.isConnected());
    }

    @Test
    public void destroySessionStopsTheKeepAlive() throws Exception {
        CachedSalesforceBasicAuthConfig config = connectedWithKeepAliveEverySecond();

        config.destroySession();
        int pings = crm.calls("getServerTimestamp");
        // At one ping per second, 3.5 seconds would show three or four more pings if the
        // keep-alive were still running.
        Thread.sleep(3500);
        // a ping already under way when the session ends may still arrive
        assertTrue(crm.calls("getServerTimestamp") <= pings + 1);
    }
}
