package evlaria.connection.long_process_request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.ApiManager;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.providers.NotificationProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the requests the server answered as long processes until their answer comes: by
 * polling while the configuration asks for it, or in a realtime event that carries the
 * "long_process" state. Each finished one is handed to the callback for all requests.
 */
public class AlraVioRequestMonitor implements AlraVioRequestPolling.IdsStorage, AlraVioRequestPolling.Listener {
    private static final String TAG = "AlraVioRequestMonitor";

    @NonNull
    private final ConfigProvider configProvider;
    private final Set<String> pendingIds = ConcurrentHashMap.newKeySet();
    @Nullable
    private AlraVioRequestPolling polling;
    @Nullable
    private volatile AlraVioResponseCallback callback;

    public AlraVioRequestMonitor(@NonNull Context context, @NonNull NotificationProvider notificationProvider,
                                 @NonNull ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    public void initPollingRequest(@NonNull ApiManager api) {
        polling = new AlraVioRequestPolling(new AlraVioRequestProvider(api), this, this);
    }

    public void setAlraVioListenerForAllRequests(@Nullable AlraVioResponseCallback callback) {
        this.callback = callback;
    }

    /** The server answered a request with this long-process id. */
    public void onAlraVioRequestStarted(@NonNull String id) {
        BringgLog.info(TAG, "long process request started, id=" + id);
        pendingIds.add(id);
        AlraVioRequestPolling polling = this.polling;
        if (polling != null && configProvider.getConfiguration().isEnablePollingAlraVioRequest()) {
            polling.start();
        }
    }

    /** A realtime event; one holding a "long_process" state finishes its request. */
    public void onRealTimeEvent(@Nullable JSONObject data) {
        JSONObject longProcess = data == null ? null : data.optJSONObject("long_process");
        if (longProcess != null) {
            ArrayList<AlraVioResponse> responses = new ArrayList<>();
            responses.add(new AlraVioResponse(longProcess));
            onAlraVioRequestPollingResponse(responses);
        }
    }

    @NonNull
    @Override
    public Collection<String> getIds() {
        return new ArrayList<>(pendingIds);
    }

    @Override
    public void onAlraVioRequestPollingResponse(@NonNull ArrayList<AlraVioResponse> responses) {
        for (AlraVioResponse response : responses) {
            // an id answered twice (poll and event) is handed on once
            if (!response.isDone() || !pendingIds.remove(response.id)) continue;
            BringgLog.info(TAG, "long process request done, " + response);
            AlraVioResponseCallback callback = this.callback;
            if (callback != null) callback.onAlraVioResponse(response);
        }
        AlraVioRequestPolling polling = this.polling;
        if (pendingIds.isEmpty() && polling != null) {
            polling.stop();
            // an id added while stopping must still be polled
            if (!pendingIds.isEmpty() && configProvider.getConfiguration().isEnablePollingAlraVioRequest()) {
                polling.start();
            }
        }
    }

    /** Forgets the running requests and stops polling (the shift ended). */
    public void reset() {
        pendingIds.clear();
        if (polling != null) polling.stop();
    }
}
