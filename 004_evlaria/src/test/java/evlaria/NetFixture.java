/*
 * Starts a local driver API server with one registered driver and builds the SDK's HTTP,
 * configuration, login and shift objects on top of it, so Robolectric tests run real request
 * flows. The order of construction matters: storage and endpoints come first, then the request
 * queue and HTTP executor, then ApiManager, the configuration provider, the account and the login
 * supervisor. A test calls login(), may attach realtime(), waits with await, and must close() to
 * stop the server and clear the endpoints property.
 */
package evlaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import evlaria.account.EndPointConfigProvider;
import evlaria.account.EndpointsFetcher;
import evlaria.account.EnvironmentStore;
import evlaria.account.LoginCallback;
import evlaria.account.LoginError;
import evlaria.account.LoginMerchant;
import evlaria.account.LoginSupervisor;
import evlaria.account.PostLoginOperations;
import evlaria.account.UserAccount;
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
import evlaria.connection.http.callbacks.BringgHttpErrorCallBack;
import evlaria.connection.long_process_request.AlraVioRequestMonitor;
import evlaria.connection.long_process_request.BringgAlraVioHttpRequestExecutor;
import evlaria.connection.realtime.BringgNetworkTrafficCallback;
import evlaria.connection.realtime.BringgRealTimeConnection;
import evlaria.connection.realtime.RealTimeConnectionLogger;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.connection.services.RequestQueueExecutor;
import evlaria.controllers.env.EnvironmentManager;
import evlaria.gson.util.GsonUtil;
import evlaria.models.AppConfiguration;
import evlaria.models.User;
import evlaria.models.configuration.ApiKeyConfig;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.ConfigurationConsumer;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.providers.NotificationProvider;
import evlaria.providers.NotificationProviderWrapper;
import evlaria.services.controllers.ForegroundServiceManager;
import evlaria.server.DriverApiServer;
import evlaria.server.RealtimeServer;
import evlaria.shift.ShiftStatusUpdater;
import evlaria.storage.content.SdkDbStorage;
import evlaria.storage.kvs.BringgKeyValueStorage;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.DeviceCountryUtil;
import evlaria.util.DeviceIdGenerator;
import evlaria.util.TimeUtil;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The SDK's networking and login, wired as BringgSDKClient wires them, against the server
 * stand-in with one driver ("dana@example.com" / "s3cret").
 */
public final class NetFixture implements AutoCloseable {
    public final DriverApiServer server;
    public final DriverApiServer.Driver driver;
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Three executors run each task right away on the calling thread; the last one goes through
     * onMainThread.
     */
    public final SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, NetFixture::onMainThread);
    public final KeyValueStorage kvs;
    public final EnvironmentStore environmentStore;
    public final ConfigurationProvider configurationProvider;
    public final ConfigChangeNotifier configChangeNotifier = new ConfigChangeNotifier();
    public final EndPointConfigProvider endPoints;
    public final NetworkConnectionManager networkManager;
    public final AlraVioRequestMonitor alraVioRequestMonitor;
    public final BringgHttpErrorCallBack httpErrorCallback;
    public final BringgAlraVioHttpRequestExecutor http;
    public final ApiManager api;
    public final SdkDbStorage dbStorage;
    public final ShiftStatusUpdater shiftStatusUpdater;
    public final UserAccount account;
    public final LoginSupervisor supervisor;
    /** Told of each credentials change after the HTTP executor (as the SDK client tells its realtime connection). */
    public final List<CredentialChangeListener> credentialListeners = new CopyOnWriteArrayList<>();
    /**
     * Incremented by the first callback handed to the HTTP error callback, so tests can count how
     * often that path fired.
     */
    public final AtomicInteger http401Count = new AtomicInteger();
    /**
     * Read through lambdas by ApiManager, the realtime connection and the shift updater at each
     * call, so a test can flip it after construction. It is volatile because those reads can
     * happen on other threads.
     */
    public volatile boolean onShift = true;
    /** The shift's foreground service, running. */
    public final ForegroundServiceStateProvider foregroundService = new ForegroundServiceStateProvider(context) {
        @Override
        public boolean isForegroundServiceRunning() {
            return true;
        }
    };

    public NetFixture(@Nullable JsonObject configuration) throws IOException {
        // The server starts first because its endpoints URL must be known before any SDK object is
        // built.
        server = DriverApiServer.start();
        driver = server.addDriver("Dana", "dana@example.com", "+15550001111", "s3cret");
        // A missing configuration becomes an empty JSON object, so the server always has one to
        // serve.
        server.setConfiguration(configuration != null ? configuration : new JsonObject());
        // Points endpoint lookups at this server; close() clears the property again.
        System.setProperty("evlaria.endpoints.url", server.endpointsUrl());
        TimeUtil.init(context);
        kvs = new BringgKeyValueStorage(context, executors.mainThread());
        environmentStore = new EnvironmentStore(kvs);
        // This one-slot holder breaks a cycle. Endpoints, the request monitor and ApiManager need
        // a configuration source, yet ConfigurationProvider itself needs ApiManager. The lambda
        // reads the slot lazily, so it must not run before the slot is filled further down.
        ConfigurationProvider[] configurationHolder = new ConfigurationProvider[1];
        evlaria.providers.ConfigProvider configProvider = () -> configurationHolder[0].getConfiguration();
        endPoints = new EndPointConfigProvider(configProvider, environmentStore);
        NetworkConnectivityLiveData connectivity = new NetworkConnectivityLiveData(context, new BringgConnectivityChecker());
        networkManager = new NetworkConnectionManager(connectivity, new SdkNetworkConnectionCallback(), kvs, executors);
        // The queue starts with its LiveData flag set to true and ignores every request/response
        // callback.
        RequestQueueExecutor queue = new RequestQueueExecutor(context, new MutableLiveData<>(true), connectivity,
                (request, response) -> { }, executors);
        // With an empty answers map, each notification method returns false, 0 or null.
        NotificationProvider notifications = stub(NotificationProvider.class, Collections.emptyMap());
        alraVioRequestMonitor = new AlraVioRequestMonitor(context, notifications, configProvider);
        httpErrorCallback = new BringgHttpErrorCallBack(http401Count::incrementAndGet, () -> { }, executors);
        ApiConfigProvider apiConfig = new ApiConfigProvider() {
            @Override
            public boolean isWaitForAcceptReply() {
                return false;
            }

            // Unlike its two fixed answers, this one reads the current configuration at every
            // call.
            @Override
            public boolean isEnableAlraVioRequest() {
                return configProvider.getConfiguration().isEnableAlraVioRequest();
            }

            @NonNull
            @Override
            public ApiKeyConfig getApiKeyConfig() {
                return new ApiKeyConfig();
            }
        };
        // The device id is made once into kvs, and later DeviceIdGenerator instances read it back.
        // This way the HTTP executor, ApiManager and ShiftStatusUpdater all send the same id.
        http = new BringgAlraVioHttpRequestExecutor(context, endPoints, apiConfig, httpErrorCallback, new BringgRetryPolicy(),
                new BringgNetworkTrafficCallback(events -> { }, networkManager), alraVioRequestMonitor,
                new DeviceIdGenerator(kvs).getDeviceId(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), queue);
        // The queue and the executor refer to each other, so the queue gets its executor only once
        // both exist.
        queue.setRequestExecutor(http);
        EnvironmentManager environmentManager = new EnvironmentManager(environmentStore, endPoints);
        api = new ApiManager(context, GsonUtil.getGson(), executors, http, () -> null, configProvider, () -> onShift,
                httpErrorCallback, new DeviceIdGenerator(kvs));
        // The monitor and ApiManager also refer to each other; its polling request is wired once
        // api exists.
        alraVioRequestMonitor.initPollingRequest(api);
        // The consumer and the AppConfiguration below ignore all callbacks and return empty
        // strings; tests look at configurationProvider directly.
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
        configurationProvider = new ConfigurationProvider(app, kvs, new ConfigurationFetcher(api, executors), consumer,
                configChangeNotifier);
        // Fills the holder. From here on, configProvider calls reach the real provider.
        configurationHolder[0] = configurationProvider;
        dbStorage = new SdkDbStorage(context, kvs);
        // This effectively final copy lets the account's lambda capture the storage.
        SdkDbStorage storage = dbStorage;
        PostLoginOperations postLogin = new PostLoginOperations(configurationProvider, configProvider,
                new ResourcesRepository(context, executors, kvs, api));
        // Fans out each credential change. The HTTP executor is updated first, so its token is
        // already set when any connection added through realtime() reacts.
        CredentialChangeListener credentials = new CredentialChangeListener() {
            @Override
            public void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String token,
                                             @Nullable String refreshToken) {
                http.onCredentialsUpdated(region, user, token, refreshToken);
                for (CredentialChangeListener listener : credentialListeners) {
                    listener.onCredentialsUpdated(region, user, token, refreshToken);
                }
            }

            @Override
            public void onCredentialsCleared() {
                http.onCredentialsCleared();
                for (CredentialChangeListener listener : credentialListeners) listener.onCredentialsCleared();
            }
        };
        account = new UserAccount(() -> storage, kvs,
                new EndpointsFetcher(new EndpointsApiProvider(), environmentStore, executors), endPoints, api, credentials,
                environmentStore, postLogin, environmentManager, executors);
        // The supervisor gets the same fan-out as the account, so login through either one updates
        // HTTP and all listeners.
        supervisor = new LoginSupervisor(account, new DeviceCountryUtil(context, PhoneNumberUtil.createInstance(context)), credentials);
        // the endpoints of the stand-in's region, as the SDK fetches them on start
        account.refreshEndpoints(() -> { });
        // This id read returns the same stored id as above. ResultReceiver(null) has no handler,
        // so results arrive on the sending thread.
        shiftStatusUpdater = new ShiftStatusUpdater(api, dbStorage, kvs, configProvider, new DeviceIdGenerator(kvs).getDeviceId(),
                new ForegroundServiceManager(context, new NotificationProviderWrapper(notifications), foregroundService,
                        new ResultReceiver(null)), () -> null, executors);
    }

    /** An implementation of the interface whose methods give the named answers (and defaults). */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Explicit answers are matched by method name alone, so overloads share one answer. Only
        // boolean, long and int get defaults; any other primitive return type must be listed in
        // answers.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) return answers.get(method.getName());
            // equals compares proxy identity and hashCode uses the identity hash; toString, the
            // remaining Object method here, returns the interface's simple name.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == long.class) return 0L;
            if (method.getReturnType() == int.class) return 0;
            return null;
        });
    }

    /** Logs the driver in with email and password. */
    public void login() {
        // Success and the other outcomes do nothing, so callers check the account state
        // afterwards, for instance with await. A failure throws AssertionError on whatever thread
        // runs the callback.
        supervisor.loginWithEmail("dana@example.com", "s3cret", new LoginCallback() {
            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginMultipleResults(@NonNull List<LoginMerchant> merchants) {
            }

            @Override
            public void onLoginFailed(@NonNull LoginError loginError) {
                throw new AssertionError("login failed: " + loginError);
            }

            @Override
            public void onShouldLoginWithSSO(@NonNull OpenIdConnectLoginConfig config) {
            }
        });
    }

    /** The SDK's realtime connection to this realtime stand-in (named by the endpoints), following the credentials. */
    public BringgRealTimeConnection realtime(RealtimeServer realtimeServer, RealTimeEventDispatcher dispatcher,
                                             RealTimeConnectionEventCallback callback) {
        // The realtime server is registered with the API server before the connection is built, so
        // the endpoints name it. The canned reply answers each subscribe broadcast with a
        // subscribe-success event.
        server.setRealtime(realtimeServer);
        realtimeServer.reply(RealTimeAPI.BROADCAST_SUBSCRIBE, RealTimeAPI.EVENT_SUBSCRIBE_SUCCESS, "{}");
        BringgRealTimeConnection connection = new BringgRealTimeConnection(context, endPoints, configurationProvider,
                callback, dispatcher, new BringgNetworkTrafficCallback(sent -> { }, networkManager), supervisor,
                shiftStatusUpdater, environmentStore, http, new RealTimeConnectionLogger(kvs, supervisor, configurationProvider),
                networkManager, () -> onShift, foregroundService, alraVioRequestMonitor);
        // Added to the fan-out list, so later credential updates and clears reach this connection
        // after the HTTP executor.
        credentialListeners.add(connection);
        return connection;
    }

    @Override
    public void close() {
        // The monitor is reset first, then the server stopped, then the property cleared, so the
        // next fixture sets its own URL.
        alraVioRequestMonitor.reset();
        server.close();
        System.clearProperty("evlaria.endpoints.url");
    }

    public static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow swaps the active network for a Wi-Fi one in the requested state. The
        // broadcast announces the change, and idling the main looper delivers it before this
        // method returns.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LiveData observers must be added on the main thread; other threads post there. */
    public static void onMainThread(Runnable runnable) {
        // On the main looper the task runs right away; from any other thread it waits until the
        // looper is idled, for example by await.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Work runs on the SDK's and the servers' threads: idle the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) {
        await(condition, 30000);
    }

    public static void await(BooleanSupplier condition, long millis) {
        // On timeout the method returns silently, so callers must assert the condition afterwards.
        // Example: the default 30000 ms with 20 ms sleeps allows about 1500 polls.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling each round lets posted main-thread work, such as LiveData updates, run while
            // other threads finish their part.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends without the condition being
                // checked again.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
