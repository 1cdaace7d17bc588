package evlaria.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.account.oidc.OpenIdConnectLoginConfig;
import evlaria.connection.http.api.ApiManager;
import evlaria.models.User;
import evlaria.server.DriverApiServer;
import evlaria.storage.kvs.KeyValueStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The login flows of the driver, wired as the SDK wires them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private DriverApiServer server;
    private DriverApiServer.Driver driver;
    private LoginSupervisor supervisor;
    private ApiManager api;
    private KeyValueStorage kvs;

    /** What the callback was told. */
    static final class Outcome implements LoginCallback {
        boolean success;
        LoginError error;
        List<LoginMerchant> merchants = new ArrayList<>();

        @Override
        public void onLoginSuccess() {
            success = true;
        }

        @Override
        public void onLoginMultipleResults(@NonNull List<LoginMerchant> merchants) {
            this.merchants = merchants;
        }

        @Override
        public void onLoginFailed(@NonNull LoginError loginError) {
            error = loginError;
        }

        @Override
        public void onShouldLoginWithSSO(@NonNull OpenIdConnectLoginConfig config) {
        }
    }

    private NetFixture net;

    @Before
    public void setUp() throws IOException {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("auto_dispatch", false);
        net = new NetFixture(configuration);
        server = net.server;
        driver = net.driver;
        supervisor = net.supervisor;
        api = net.api;
        kvs = net.kvs;
    }

    @After
    public void tearDown() {
        net.close();
    }

    @Test
    public void loginWithEmailAndPassword() {
        Outcome outcome = new Outcome();
        supervisor.loginWithEmail("Dana@Example.com", "s3cret", outcome);

        assertTrue(outcome.success);
        assertTrue(supervisor.isLoggedIn());
        assertEquals(driver.id, supervisor.getUserId());
        assertTrue(server.isLoggedIn(driver));
        // the requests that follow carry the driver's token
        User user = api.getUser();
        assertNotNull(user);
        assertEquals("Dana", user.getName());
        assertEquals("dana@example.com", kvs.getString("email"));
    }

    @Test
    public void wrongPasswordGivesInvalidCredentials() {
        Outcome outcome = new Outcome();
        supervisor.loginWithEmail("dana@example.com", "wrong", outcome);

        assertFalse(outcome.success);
        assertEquals(LoginError.INVALID_CREDENTIALS, outcome.error);
        assertFalse(supervisor.isLoggedIn());
    }

    @Test
    public void lockedUserIsRefused() {
        server.lock(driver);
        Outcome outcome = new Outcome();
        supervisor.loginWithEmail("dana@example.com", "s3cret", outcome);

        assertEquals(LoginError.LOCKED, outcome.error);
    }

    @Test
    public void loginWithQrTokenAndSecret() {
        String[] qr = server.issueQrCode(driver);
        // The QR login uses the endpoints already known (the fixture fetched them on start, as the app does).
        Outcome outcome = new Outcome();
        supervisor.loginWithQRCode(server.region(), qr[0], qr[1], outcome);

        assertTrue(String.valueOf(outcome.error), outcome.success);
        assertEquals(driver.id, supervisor.getUserId());

        Outcome wrong = new Outcome();
        supervisor.loginWithQRCode(server.region(), qr[0], "not-the-secret", wrong);
        assertEquals(LoginError.INVALID_CREDENTIALS, wrong.error);
    }

    @Test
    public void loginWithPhoneCode() {
        AtomicReference<PhoneVerificationCodeRequest> request = new AtomicReference<>();
        supervisor.requestConfirmation("+15550001111", request::set);
        assertTrue(request.get().isSuccess());

        Outcome outcome = new Outcome();
        supervisor.loginWithPhone("+15550001111", "s3cret", outcome);
        assertTrue(outcome.success);
        assertEquals(driver.id, supervisor.getUserId());
    }

    @Test
    public void resetPasswordOfKnownAndUnknownEmail() {
        AtomicReference<ResetPasswordRequestCallback> known = new AtomicReference<>();
        supervisor.forgotPassword("dana@example.com", known::set);
        assertTrue(known.get().isSuccess());

        AtomicReference<ResetPasswordRequestCallback> unknown = new AtomicReference<>();
        supervisor.forgotPassword("nobody@example.com", unknown::set);
        assertEquals(ResetPasswordRequestCallback.Error.NETWORK_ERROR, unknown.get().error);

        AtomicReference<ResetPasswordRequestCallback> empty = new AtomicReference<>();
        supervisor.forgotPassword("", empty::set);
        assertEquals(ResetPasswordRequestCallback.Error.INVALID_EMAIL, empty.get().error);
    }

    @Test
    public void tokensAreRefreshedWithTokenAndSecret() {
        supervisor.loginWithEmail("dana@example.com", "s3cret", new Outcome());
        String firstToken = supervisor.getAuthenticationToken();
        String[] qr = server.issueQrCode(driver);

        AtomicReference<TokensRefreshStage> stage = new AtomicReference<>();
        supervisor.refreshTokens(server.region(), qr[0], qr[1], stage::set);

        assertEquals(TokensRefreshStage.REFRESHED, stage.get());
        assertNotNull(supervisor.getAuthenticationToken());
        assertFalse(firstToken.equals(supervisor.getAuthenticationToken()));
        assertNotNull(api.getUser());
    }

    @Test
    public void logoutEndsTheSession() {
        supervisor.loginWithEmail("dana@example.com", "s3cret", new Outcome());
        assertTrue(server.isLoggedIn(driver));

        supervisor.logout(api);

        NetFixture.await(() -> !server.isLoggedIn(driver));
        assertFalse(server.isLoggedIn(driver));
        assertNull(api.getUser());
    }

    @Test
    public void requestQueuedOfflineIsSentWhenNetworkReturns() throws InterruptedException {
        supervisor.loginWithEmail("dana@example.com", "s3cret", new Outcome());
        NetFixture.setNetwork(false);

        supervisor.logout(api);
        NetFixture.await(() -> false, 300);
        assertTrue("sent while offline", server.isLoggedIn(driver));

        NetFixture.setNetwork(true);
        NetFixture.await(() -> !server.isLoggedIn(driver));
        assertFalse(server.isLoggedIn(driver));
    }
}
