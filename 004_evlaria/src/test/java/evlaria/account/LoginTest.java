/*
 * Exercises the driver SDK's authentication calls: locked-user refusal, QR token and secret, phone
 * code, password reset, token refresh and logout. Every test gets a fresh SdkHost from setUp, and
 * tearDown closes it. Each call reports through a callback that fills an AtomicReference, and
 * SdkHost.await returns the value once it is there. The assertions then check the result's error
 * or success and, where relevant, the server's record of whether the driver is logged in. The last
 * test switches NetFixture's network off and on to show that a logout issued offline is delivered
 * only once the network returns.
 */
package evlaria.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.driver.SdkHost;
import evlaria.driver.model.result.DriverLoginResult;
import evlaria.driver.model.result.PhoneVerificationRequestResult;
import evlaria.driver.model.result.ResetPasswordRequestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The login flows of the driver through driverSdk(), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Rebuilt in setUp before every test, so no test sees sessions or server state left by
     * another.
     */
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        // An empty configuration object, so no feature flags or overrides are passed to the host.
        host = new SdkHost(new JsonObject());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void lockedUserIsRefused() {
        // The driver is locked before any login, so the email login must fail with USER_LOCKED
        // rather than a credentials error.
        host.server.lock(host.driver);
        AtomicReference<DriverLoginResult> result = new AtomicReference<>();
        host.sdk.getAuthentication().loginWithEmail("dana@example.com", "s3cret", result::set);

        assertEquals(DriverLoginResult.Error.USER_LOCKED, SdkHost.await(result).getError());
    }

    @Test
    public void loginWithQrTokenAndSecret() {
        // the QR login uses the endpoints the SDK fetched on start
        host.settle();
        // Index 0 is the token and index 1 the secret, as the two login calls below use them.
        String[] qr = host.server.issueQrCode(host.driver);
        AtomicReference<DriverLoginResult> wrong = new AtomicReference<>();
        // The valid token is first paired with a wrong secret. Because the same token then
        // succeeds, the test also shows that a failed attempt does not use up the QR code.
        host.sdk.getAuthentication().loginWithTokenAndSecret(host.server.region(), qr[0], "not-the-secret", wrong::set);
        assertEquals(DriverLoginResult.Error.INVALID_CREDENTIALS, SdkHost.await(wrong).getError());

        AtomicReference<DriverLoginResult> result = new AtomicReference<>();
        host.sdk.getAuthentication().loginWithTokenAndSecret(host.server.region(), qr[0], qr[1], result::set);
        // The result is passed as the assertion message, so a failure shows which error came back.
        assertTrue(String.valueOf(result), SdkHost.await(result).getSuccess());
        // Checks the server side as well, not just the SDK callback.
        assertTrue(host.server.isLoggedIn(host.driver));
    }

    @Test
    public void loginWithPhoneCode() {
        AtomicReference<PhoneVerificationRequestResult> request = new AtomicReference<>();
        host.sdk.getAuthentication().requestPhoneVerification("+15550001111", request::set);
        assertTrue(SdkHost.await(request).getSuccess());

        AtomicReference<DriverLoginResult> unknown = new AtomicReference<>();
        // A number that was never sent a verification request is refused as INVALID_CREDENTIALS.
        host.sdk.getAuthentication().loginWithPhone("+15557770000", "s3cret", unknown::set);
        assertEquals(DriverLoginResult.Error.INVALID_CREDENTIALS, SdkHost.await(unknown).getError());

        AtomicReference<DriverLoginResult> result = new AtomicReference<>();
        host.sdk.getAuthentication().loginWithPhone("+15550001111", "s3cret", result::set);
        assertTrue(SdkHost.await(result).getSuccess());
        assertTrue(host.server.isLoggedIn(host.driver));
    }

    @Test
    public void resetPasswordOfKnownAndUnknownEmail() {
        AtomicReference<ResetPasswordRequestResult> known = new AtomicReference<>();
        host.sdk.getAuthentication().requestResetPasswordLink("dana@example.com", known::set);
        assertTrue(SdkHost.await(known).getSuccess());

        AtomicReference<ResetPasswordRequestResult> unknown = new AtomicReference<>();
        host.sdk.getAuthentication().requestResetPasswordLink("nobody@example.com", unknown::set);
        // An email the server does not know comes back as NETWORK_ERROR, not as an email error.
        assertEquals(ResetPasswordRequestResult.Error.NETWORK_ERROR, SdkHost.await(unknown).getError());

        AtomicReference<ResetPasswordRequestResult> empty = new AtomicReference<>();
        host.sdk.getAuthentication().requestResetPasswordLink("", empty::set);
        assertEquals(ResetPasswordRequestResult.Error.INVALID_EMAIL, SdkHost.await(empty).getError());
    }

    @Test
    public void tokensAreRefreshedWithTokenAndSecret() {
        assertTrue(host.login().getSuccess());
        host.settle(); // the login's own requests are done (they carry the first token, which the refresh replaces)
        LoginSupervisor supervisor = host.client().loginSupervisor;
        // Kept so the test can show that the refresh replaced the token.
        String firstToken = supervisor.getAuthenticationToken();
        String[] qr = host.server.issueQrCode(host.driver);

        AtomicReference<TokensRefreshStage> stage = new AtomicReference<>();
        // The callback receives a TokensRefreshStage, and the test expects the stage it holds when
        // awaited to be REFRESHED.
        supervisor.refreshTokens(host.server.region(), qr[0], qr[1], stage::set);

        assertEquals(TokensRefreshStage.REFRESHED, SdkHost.await(stage));
        assertNotNull(supervisor.getAuthenticationToken());
        assertNotEquals(firstToken, supervisor.getAuthenticationToken());
        // The refreshed session is still valid on the server.
        assertTrue(host.server.isLoggedIn(host.driver));
    }

    @Test
    public void logoutEndsTheSession() {
        assertTrue(host.login().getSuccess());

        host.sdk.getAuthentication().logout();

        // Polls until the server no longer has the driver logged in, because logout returns before
        // its request is sent.
        SdkHost.await(() -> !host.server.isLoggedIn(host.driver));
        // Waits until the SDK's login LiveData reads false and returns that value.
        assertFalse(SdkHost.await(host.sdk.getData().getLogin(), login -> !login));
    }

    @Test
    public void requestQueuedOfflineIsSentWhenNetworkReturns() {
        assertTrue(host.login().getSuccess());
        // Lets the login's own requests finish while online, so only the logout is caught by the
        // outage.
        host.settle();
        NetFixture.setNetwork(false);

        host.sdk.getAuthentication().logout();
        // The condition never holds, so this waits out the full bound of 300, giving the request
        // queue time to send if it would.
        NetFixture.await(() -> false, 300);
        assertTrue("sent while offline", host.server.isLoggedIn(host.driver));

        NetFixture.setNetwork(true);
        // With the network back, the queued logout reaches the server.
        SdkHost.await(() -> !host.server.isLoggedIn(host.driver));
    }
}
