/*
 * Tests the OAuth configurations against a CrmServer that knows one user and one connected app.
 * Two PKCS12 key stores are generated once per class with keytool in a temporary folder. Only the
 * first store's certificate is registered with the app, so an assertion signed with the second key
 * must be refused. Each flow test checks that the right grant connects and that a wrong secret or
 * key fails with invalid_grant in the cause. One test checks that destroying the session stops the
 * keep-alive ping.
 */
package org.mule.modules.salesforce.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crmserver.CrmServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.api.ConnectionException;

public class OAuthConfigTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static File appKeyStore;
    private static File otherKeyStore;
    private CrmServer crm;

    @BeforeClass
    public static void makeKeyStores() throws Exception {
        appKeyStore = keyStore("app.p12");
        otherKeyStore = keyStore("other.p12");
    }

    /**
     * A key pair with a self-signed certificate, made by the JDK's keytool.
     */
    private static File keyStore(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // This keytool belongs to the JVM running the test, so nothing else has to be on the path.
        // Store and key share the password changeit, which later opens the store and is passed to
        // connect.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=app", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero keytool exit fails the class setup before any test runs.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    @Before
    public void startServer() throws Exception {
        crm = new CrmServer(0);
        crm.addUser("ann@example.com", "secret", "TOKEN");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(appKeyStore)) {
            store.load(input, "changeit".toCharArray());
        }
        // The app gets the public certificate stored under alias app in app.p12, so only
        // signatures made with that key are accepted.
        crm.addConnectedApp("KEY", "CONSUMER-SECRET", (X509Certificate) store.getCertificate("app"));
    }

    @After
    public void stopServer() throws Exception {
        crm.close();
    }

    @Test
    public void userPasswordFlowConnects() throws Exception {
        CachedSalesforceOAuthUserPasswordConfig config = new CachedSalesforceOAuthUserPasswordConfig();
        config.connect("KEY", "CONSUMER-SECRET", "ann@example.com", "secret", "TOKEN", crm.getTokenEndpoint(), false);

        // The access token from the username-password grant becomes the partner connection's
        // session id as it is.
        assertEquals(config.getOAuth2AccessToken(), config.getPartnerConnection().getConfig().getSessionId());
        assertTrue(config.isConnected());

        try {
            config.connect("KEY", "WRONG", "ann@example.com", "secret", "TOKEN", crm.getTokenEndpoint(), false);
            fail("connected");
        } catch (ConnectionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("invalid_grant"));
        }
    }

    @Test
    public void destroySessionStopsTheKeepAlive() throws Exception {
        CachedSalesforceOAuthUserPasswordConfig config = new CachedSalesforceOAuthUserPasswordConfig();
        config.setUseKeepAlive(true);
        config.setInitialDelay(0);
        config.setKeepAliveRequestFrequency(1);
        config.connect("KEY", "CONSUMER-SECRET", "ann@example.com", "secret", "TOKEN", crm.getTokenEndpoint(), false);

        config.destroySession();
        int pings = crm.calls("getServerTimestamp");
        // At one ping per second, 3.5 seconds would show several new pings if destroySession had
        // left the keep-alive running.
        Thread.sleep(3500);
        // a ping already under way when the session ends may still arrive
        assertTrue(crm.calls("getServerTimestamp") <= pings + 1);
    }

    @Test
    public void jwtBearerFlowConnects() throws Exception {
        assertBearerFlow(new CachedSalesforceOAuthJWTConfig());
    }

    @Test
    public void samlBearerFlowConnects() throws Exception {
        assertBearerFlow(new CachedSalesforceOAuthSAMLConfig());
    }

    /**
     * Signed with the connected app's key the assertion gets a working session; signed with
     * another key it is refused.
     */
    private void assertBearerFlow(AbstractCachedOAuthTokenBearerConfig config) throws Exception {
        // The JWT and SAML configs take the same arguments, so one helper checks both; only the
        // key store differs between the good and the refused connect.
        config.connect("KEY", appKeyStore.getPath(), "changeit", "ann@example.com", crm.getTokenEndpoint(), false);
        assertTrue(config.isConnected());
        config.getPartnerConnection().getServerTimestamp();

        try {
            config.connect("KEY", otherKeyStore.getPath(), "changeit", "ann@example.com", crm.getTokenEndpoint(), false);
            fail("connected");
        } catch (ConnectionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("invalid_grant"));
        }
    }
}
