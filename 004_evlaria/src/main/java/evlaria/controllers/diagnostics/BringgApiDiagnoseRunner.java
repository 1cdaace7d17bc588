package evlaria.controllers.diagnostics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.realtime.BringgRealTimeConnection;
import evlaria.diagnostics.BringgDiagnosticReport;
import evlaria.diagnostics.DiagnosticsApi;
import evlaria.providers.ConfigProvider;

/**
 * The diagnostic tests over the SDK's own transport: REST calls to the API, and test events the
 * server sends back over the realtime connection (their arrival is awaited by the caller).
 */
public class BringgApiDiagnoseRunner implements DiagnosticsApi {
    @NonNull
    private final BringgHttpRequestExecutor http;
    @NonNull
    private final BringgRealTimeConnection realTimeConnection;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final Gson gson;

    public BringgApiDiagnoseRunner(@NonNull BringgHttpRequestExecutor http, @NonNull BringgRealTimeConnection realTimeConnection,
                                   @NonNull ConfigProvider configProvider, @NonNull Gson gson) {
        this.http = http;
        this.realTimeConnection = realTimeConnection;
        this.configProvider = configProvider;
        this.gson = gson;
    }

    private static boolean ok(@Nullable WrappedResponse response) {
        return response != null && response.success() && response.getJsonContent().optBoolean("success", true);
    }

    /** Asks the server for a test event over the given channel. */
    private boolean createEvent(@NonNull String channel) {
        JsonObject body = new JsonObject();
        body.addProperty("channel", channel);
        return ok(http.sendAPIPostRequest(END_POINT_API_CREATE_EVENT, body, 0L));
    }

    @Override
    public boolean testRestApi() {
        return ok(http.sendAPIGetRequest(END_POINT_API_TEST, 0L));
    }

    @Override
    public boolean testRestRealTime() {
        return realTimeConnection.isConnected() && ok(http.sendAPIGetRequest(END_POINT_REAL_TIME_TEST, 0L));
    }

    @Override
    public boolean testWebSocket() {
        return realTimeConnection.isConnected() && createEvent("websocket");
    }

    @Override
    public boolean testPushFromApi() {
        return createEvent("push_api");
    }

    @Override
    public boolean testPushFromRealTime() {
        return createEvent("push_real_time");
    }

    @Override
    public boolean testRestApiToWebsocket() {
        return realTimeConnection.isConnected() && createEvent("rest_to_websocket");
    }

    @Nullable
    @Override
    public JSONObject reportDiagnosticResult(BringgDiagnosticReport report) {
        JsonObject body = gson.toJsonTree(report).getAsJsonObject();
        WrappedResponse response = http.sendAPIPostRequest(END_POINT_DIAGNOSTICS, body, 0L);
        return response == null ? null : response.getJsonContent();
    }

    @Nullable
    @Override
    public JSONObject getDiagnoseConfig() {
        WrappedResponse response = http.sendAPIGetRequest(END_POINT_API_GET_DIAGNOSTICS_CONFIG, 0L);
        return ok(response) ? response.getJsonContent() : null;
    }
}
