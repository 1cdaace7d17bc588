package evlaria.connection.long_process_request.actions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.long_process_request.AlraVioResponseCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actions the host app keeps for its long-process requests, by request id, until their
 * answer comes or the shift ends.
 */
public class AlraVioActionsHolder {
    private final Map<String, AlraVioResponseCallback> actions = new ConcurrentHashMap<>();

    public void put(@NonNull String requestId, @NonNull AlraVioResponseCallback action) {
        actions.put(requestId, action);
    }

    @Nullable
    public AlraVioResponseCallback remove(@NonNull String requestId) {
        return actions.remove(requestId);
    }

    public void clear() {
        actions.clear();
    }
}
