package evlaria.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import evlaria.ApiConfigProvider;
import evlaria.SDKExecutors;
import evlaria.account.oidc.OpenIdConnectLoginConfig;
import evlaria.configuration.ConfigChangeNotifier;
import evlaria.configuration.ConfigurationFetcher;
import evlaria.configuration.ConfigurationProvider;
import evlaria.configuration.resources.ResourcesRepository;
import evlaria.connection.BringgConnectivityChecker;
import evlaria.connection.CredentialChangeListener;
import evlaria.connection.NetworkConnectivityLiveData;
import evlaria.connection.SdkNetworkConnectionCallback;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.api.BringgRetryPolicy;
import evlaria.connection.http.api.EndpointsApiProvider;
import evlaria.connection.http.api.NetworkConnectionManager;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.callbacks.HttpConnectionErrorCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.realtime.BringgNetworkTrafficCallback;
import evlaria.connection.services.RequestQueueExecutor;
import evlaria.controllers.env.EnvironmentManager;
import evlaria.gson.util.GsonUtil;
import evlaria.models.AppConfiguration;
import evlaria.models.User;
import evlaria.models.configuration.ApiKeyConfig;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.ConfigurationConsumer;
import evlaria.providers.ConfigProvider;
import evlaria.providers.DeviceCountryProvider;
import evlaria.server.DriverApiServer;
import evlaria.storage.content.SdkDbStorage;
import evlaria.storage.kvs.BringgKeyValueStorage;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.DeviceIdGenerator;
import evlaria.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import android.os.Handler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.os.Looper;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private BringgHttpRequestExecutor http;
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

    private UserAccount account;

    @Before
    public void setUp() throws IOException {
        server = DriverApiServer.start();
        driver = server.addDriver("Dana", "dana@example.com", "+15550001111", "s3cret");
        JsonObject configuration = new JsonObject();
        configuration.addProperty("auto_dispatch", false);
        server.setConfiguration(configuration);
        System.setProperty("evlaria.endpoints.url", server.endpointsUrl());

        Context context = RuntimeEnvironment.getApplication();
        TimeUtil.init(context);
        SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, LoginTest::onMainThread);
        kvs = new BringgKeyValueStorage(context, executors.mainThread());
        EnvironmentStore environmentStore = new EnvironmentStore(kvs);
        AtomicReference<ConfigurationProvider> configuration0 = new AtomicReference<>();
        ConfigProvider configProvider = () -> configuration0.get().getConfiguration();
        EndPointConfigProvider endPoints = new EndPointConfigProvider(configProvider, environmentStore);
        NetworkConnectivityLiveData connectivity = new NetworkConnectivityLiveData(context, new BringgConnectivityChecker());
        NetworkConnectionManager networkManager = new NetworkConnectionManager(connectivity, new SdkNetworkConnectionCallback(), kvs, executors);
        RequestQueueExecutor queue = new RequestQueueExecutor(context, new MutableLiveData<>(true), connectivity,
                (request, response) -> { }, executors);
        http = new BringgHttpRequestExecutor(context, endPoints, new ApiConfigProvider() {
            @Override
            public boolean isWaitForAcceptReply() {
                return false;
            }

            @Override
            public boolean isEnableAlraVioRequest() {
                return false;
            }

            @NonNull
            @Override
            public ApiKeyConfig getApiKeyConfig() {
                return new ApiKeyConfig();
            }
        }, new HttpConnectionErrorCallback() {
            @Override
            public void onConnectionError(@NonNull IOException ioException, WrappedRequest wrappedRequest) {
            }

            @Override
            public boolean onHttpError(WrappedRequest wrappedRequest, int responseCode, String response, Integer errorCode) {
                return false;
            }

            @Override
            public void onError(String wrappedRequest, String response) {
            }
        }, new BringgRetryPolicy(), new BringgNetworkTrafficCallback(events -> { }, networkManager), "device-1", null, queue);
        queue.setRequestExecutor(http);
        EnvironmentManager environmentManager = new EnvironmentManager(environmentStore, endPoints);
        api = new ApiManager(context, GsonUtil.getGson(), executors, http, () -> null, configProvider, () -> false,
                responseData -> { }, new DeviceIdGenerator(kvs));
        ConfigurationConsumer consumer = new ConfigurationConsumer() {
            @Override
            public void onNewConfigurationSuccess(@NonNull Configuration newConfiguration) {
            }

            @Override
            public void onNewConfigurationFailed(int reason, Configuration currentConfiguration) {
            }
        };
        AppConfiguration app = new AppConfiguration() {
            @Override
            public String getDefaultFormTitle() {
                return "";
            }

            @Override
            public String getDefaultFormButtonLabel() {
                return "";
            }

            @Override
            public String getTaskCancelOtherTitle() {
                return "";
            }
        };
        ConfigurationProvider configurationProvider = new ConfigurationProvider(app, kvs,
                new ConfigurationFetcher(api, executors), consumer, new ConfigChangeNotifier());
        configuration0.set(configurationProvider);
        SdkDbStorage storage = new SdkDbStorage(context, kvs);
        PostLoginOperations postLogin = new PostLoginOperations(configurationProvider, configProvider,
                new ResourcesRepository(context, executors, kvs, api));
        CredentialChangeListener credentials = http;
        account = new UserAccount(() -> storage, kvs,
                new EndpointsFetcher(new EndpointsApiProvider(), environmentStore, executors), endPoints, api, credentials,
                environmentStore, postLogin, environmentManager, executors);
        supervisor = new LoginSupervisor(account, new DeviceCountryProvider() {
            @NonNull
            @Override
            public String getDeviceCountryCode() {
                return "US";
            }

            @Override
            public int getDeviceCountryCodeOrigin() {
                return 0;
            }

            @NonNull
            @Override
            public String getCountryCode(@NonNull String phone) {
                return "US";
            }
        }, credentials);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("evlaria.endpoints.url");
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
        // The QR login uses the endpoints already known (the app fetches them on start).
        account.refreshEndpoints(() -> { });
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

        await(() -> !server.isLoggedIn(driver));
        assertFalse(server.isLoggedIn(driver));
        assertNull(api.getUser());
    }

    @Test
    public void requestQueuedOfflineIsSentWhenNetworkReturns() throws InterruptedException {
        supervisor.loginWithEmail("dana@example.com", "s3cret", new Outcome());
        setNetwork(false);

        supervisor.logout(api);
        await(() -> false, 300);
        assertTrue("sent while offline", server.isLoggedIn(driver));

        setNetwork(true);
        await(() -> !server.isLoggedIn(driver));
        assertFalse(server.isLoggedIn(driver));
    }

    private static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LiveData observers must be added on the main thread; other threads post there. */
    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** The offline queue works on its own threads: idle the main looper until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) {
        await(condition, 5000);
    }

    static void await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
