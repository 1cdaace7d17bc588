/*
 * Each check sends one request through the shared HTTP executor and reduces the wrapped response
 * to a boolean or to its JSON body, so a null response and a server failure look the same to the
 * caller. Every push check goes through requestTestEvent, which builds a body holding only the
 * event type and posts it to the API or realtime test path. It returns false before any request
 * when the driver is off shift. The realtime client is consulted only by the websocket check, and
 * the shift provider only through requestTestEvent.
 */
package evlaria.controllers.diagnostics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.realtime.RealTimeClient;
import evlaria.diagnostics.BringgDiagnosticReport;
import evlaria.diagnostics.DiagnosticsApi;
import evlaria.providers.ShiftStateProvider;

import org.json.JSONObject;

/**
 * Runs the diagnostics tests against the SDK's API host: the REST tests check the answer; the push
 * tests ask the server to send a test event, which comes back over the realtime connection (open
 * only on shift, so off shift they fail at once).
 */
public class BringgApiDiagnoseRunner implements DiagnosticsApi {

    @NonNull public final BringgHttpRequestExecutor http;
    @NonNull public final RealTimeClient realTimeClient;
    @NonNull public final ShiftStateProvider shiftStateProvider;
    @NonNull public final Gson gson;

    public BringgApiDiagnoseRunner(@NonNull BringgHttpRequestExecutor http, @NonNull RealTimeClient realTimeClient,
                                   @NonNull ShiftStateProvider shiftStateProvider, @NonNull Gson gson) {
        this.http = http;
        this.realTimeClient = realTimeClient;
        this.shiftStateProvider = shiftStateProvider;
        this.gson = gson;
    }

    @Override
    public boolean testRestApi() {
        return succeeded(http.sendAPIGetRequest(END_POINT_API_TEST, 0L));
    }

    @Override
    public boolean testRestRealTime() {
        return succeeded(http.sendAPIGetRequest(END_POINT_REAL_TIME_TEST, 0L));
    }

    @Override
    public boolean testPushFromApi() {
        return requestTestEvent(END_POINT_API_CREATE_EVENT, DIAGNOSE_TASK_PUSH_RAILS);
    }

    @Override
    public boolean testPushFromRealTime() {
        return requestTestEvent(END_POINT_REAL_TIME_TEST, DIAGNOSE_TASK_PUSH_NODE);
    }

    @Override
    public boolean testWebSocket() {
        // The subscription check runs first, so with no realtime subscription no test event is
        // requested; the event must still pass the shift check inside requestTestEvent.
        return realTimeClient.isSubscribed() && requestTestEvent(END_POINT_REAL_TIME_TEST, DIAGNOSE_TASK_WEB_SOCKET);
    }

    @Override
    public boolean testRestApiToWebsocket() {
        return requestTestEvent(END_POINT_API_CREATE_EVENT, DIAGNOSE_TASK_REST_RAILS_TO_WEB_SOCKET);
    }

    @Nullable
    @Override
    public JSONObject reportDiagnosticResult(@NonNull BringgDiagnosticReport report) {
        // The report is serialised with the injected Gson into a JSON object tree before posting;
        // the answer's JSON content comes back, or null when the response is missing or
        // unsuccessful.
        return content(http.sendAPIPostRequest(END_POINT_DIAGNOSTICS, gson.toJsonTree(report).getAsJsonObject(), 0L));
    }

    @Nullable
    @Override
    public JSONObject getDiagnoseConfig() {
        return content(http.sendAPIGetRequest(END_POINT_API_GET_DIAGNOSTICS_CONFIG, 0L));
    }

    private boolean requestTestEvent(@NonNull String path, int type) {
        if (!shiftStateProvider.isOnShift()) return false;
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        return succeeded(http.sendAPIPostRequest(path, body, 0L));
    }

    private static boolean succeeded(@Nullable WrappedResponse response) {
        return response != null && response.success();
    }

    @Nullable
    private static JSONObject content(@Nullable WrappedResponse response) {
        // The response cannot be null here, because succeeded has already checked it.
        return succeeded(response) ? response.getJsonContent() : null;
    }
}
