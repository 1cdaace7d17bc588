package evlaria.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import java.io.IOException;

import evlaria.ApiConfigProvider;
import evlaria.SDKExecutors;
import evlaria.account.EndPointConfig;
import evlaria.account.LoginResponse;
import evlaria.connection.http.models.ServerConfig;
import evlaria.connection.BringgConnectivityChecker;
import evlaria.connection.NetworkConnectivityLiveData;
import evlaria.connection.SdkNetworkConnectionCallback;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.api.BringgRetryPolicy;
import evlaria.connection.http.api.NetworkConnectionManager;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.callbacks.HttpConnectionErrorCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.realtime.BringgNetworkTrafficCallback;
import evlaria.connection.services.RequestQueueExecutor;
import evlaria.gson.util.GsonUtil;
import evlaria.models.configuration.ApiKeyConfig;
import evlaria.models.configuration.Configuration;
import evlaria.server.DriverApiServer;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.DeviceIdGenerator;

/**
 * The SDK's REST API logged in to the server stand-in as a driver on shift.
 */
public class ServerConnection implements AutoCloseable {
    public final DriverApiServer server;
    public final DriverApiServer.Driver driver;
    public final BringgHttpRequestExecutor http;
    public final ApiManager api;

    public ServerConnection(@NonNull Context context, @NonNull KeyValueStorage kvs, @NonNull Configuration configuration)
            throws IOException {
        Handler main = new Handler(Looper.getMainLooper());
        SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, main::post);
        server = DriverApiServer.start();
        driver = server.addDriver("Dana", "dana@example.com", "+15550001111", "s3cret");
        String apiUrl = server.baseUrl() + "/api";
        EndPointConfig endPoints = new EndPointConfig() {
            @Override
            public String getRealtimeUrl(@NonNull String region) {
                return null;
            }

            @Override
            public String getApiUrl(@NonNull String region) {
                return apiUrl;
            }

            @Override
            public boolean isLocal(@NonNull String region) {
                return true;
            }

            @NonNull
            @Override
            public String getApiEndpoint() {
                return apiUrl;
            }

            @Nullable
            @Override
            public ServerConfig getSelectedServerConfig() {
                return null;
            }
        };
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
        api = new ApiManager(context, GsonUtil.getGson(), executors, http, () -> null, () -> configuration, () -> true,
                responseData -> { }, new DeviceIdGenerator(kvs));
        LoginResponse login = api.loginWithEmail(driver.email, driver.password, null);
        http.onCredentialsUpdated(server.region(), login.getUser().getUser(), login.getUser().getUser().getAuthenticationToken(), null);
        http.sendAPIPostRequest("/shift", new JsonObject(), 0L);
    }

    @Override
    public void close() {
        server.close();
    }
}
