package evlaria.connection.realtime;

import androidx.annotation.NonNull;

import evlaria.connection.enums.StateNetwork;
import evlaria.connection.http.api.NetworkConnectionManager;

/**
 * Counts the requests that reached the server, and tells the network state that the server
 * answers.
 */
public class BringgNetworkTrafficCallback {
    /** Told how many more events (requests) were sent. */
    public interface EventsPayloadUpdater {
        void updateEventsPayload(int eventsSent);
    }

    @NonNull
    private final EventsPayloadUpdater payloadUpdater;
    @NonNull
    private final NetworkConnectionManager networkConnectionManager;

    public BringgNetworkTrafficCallback(@NonNull EventsPayloadUpdater payloadUpdater,
                                        @NonNull NetworkConnectionManager networkConnectionManager) {
        this.payloadUpdater = payloadUpdater;
        this.networkConnectionManager = networkConnectionManager;
    }

    /** A request got an answer from the server. */
    public void onRequestDone(boolean successful) {
        payloadUpdater.updateEventsPayload(1);
        if (successful && networkConnectionManager.getState() != StateNetwork.NETWORK_STATE_ONLINE) {
            networkConnectionManager.updateState(StateNetwork.NETWORK_STATE_ONLINE);
        }
    }
}
