/*
 * Keeps one socket.io connection, through a SocketConnectionManager, to the current region's
 * realtime server, and opens it only while a token exists, the driver is on shift and the device
 * has network. The constructor seeds the Authorization header from the stored token. Credential
 * and region callbacks update that header and the url, reconnecting when the token changes on a
 * live socket. onConnect broadcasts a subscription, and the server's subscribe-success event sets
 * the subscribed flag and refreshes shift status. Every other event goes first to the long-process
 * monitor, then to the registered listeners until one consumes it, and otherwise to the event
 * dispatcher.
 */
package evlaria.connection.realtime;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.shift.status.ShiftStatusCallback;
import evlaria.account.CredentialsProvider;
import evlaria.account.EndPointConfig;
import evlaria.account.EnvironmentStore;
import evlaria.account.RegionChangedListener;
import evlaria.connection.enums.StateNetwork;
import evlaria.connection.http.api.NetworkConnectionManager;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.long_process_request.AlraVioRequestMonitor;
import evlaria.connection.realtime.api.BatteryRealTimeApi;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.connection.realtime.api.RealTimeEventListener;
import evlaria.connection.realtime.connection.SocketConnectionManager;
import evlaria.connection.realtime.connection.WebSocketClient;
import evlaria.logging.BringgLog;
import evlaria.models.LocationReportData;
import evlaria.models.User;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.shift.ShiftStatusUpdater;
import evlaria.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's realtime connection: a socket.io socket to the realtime server of the user's region,
 * open while the logged-in driver is on shift. On connect it subscribes the driver; the server's
 * events go to the registered listeners (chat) and then to the event dispatcher, and the
 * driver's location and battery state go back to the server.
 */
public class BringgRealTimeConnection implements RealTimeClient, WebSocketClient, RegionChangedListener,
        BatteryRealTimeApi {
    private static final String TAG = "WebsocketClient";

    @NonNull
    private final Context context;
    @NonNull
    private final EndPointConfig endPointConfig;
    @NonNull
    private final RealTimeEventDispatcher eventDispatcher;
    @NonNull
    private final BringgNetworkTrafficCallback trafficCallback;
    @NonNull
    private final CredentialsProvider credentialsProvider;
    @NonNull
    private final ShiftStatusUpdater shiftStatusUpdater;
    @NonNull
    private final EnvironmentStore environmentStore;
    @NonNull
    private final BringgHttpRequestExecutor httpRequestExecutor;
    @NonNull
    private final RealTimeConnectionLogger connectionLogger;
    @NonNull
    private final NetworkConnectionManager networkConnectionManager;
    @NonNull
    private final ShiftStateProvider shiftStateProvider;
    @NonNull
    private final ForegroundServiceStateProvider foregroundServiceStateProvider;
    @NonNull
    private final AlraVioRequestMonitor alraVioRequestMonitor;
    /**
     * Created in the constructor with this object as its WebSocketClient, so the socket's
     * lifecycle, keep-alive and server events all come back to the methods below.
     */
    @NonNull
    private final SocketConnectionManager socket;
    /**
     * Copy-on-write sets: each loop over them in the event methods works on a snapshot, so
     * registering or unregistering during a dispatch does not throw, and adding the same callback
     * twice keeps one entry.
     */
    private final Set<RealTimeConnectionEventCallback> connectionCallbacks = new CopyOnWriteArraySet<>();
    private final Set<RealTimeEventListener> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * True only from the server's subscribe-success event until the next disconnect; isSubscribed
     * also requires a live connection.
     */
    private volatile boolean subscribed;
    /**
     * Wall-clock milliseconds of the latest server traffic, set in onNetworkEvent; 0 until the
     * first event.
     */
    private volatile long lastEventTime;

    public BringgRealTimeConnection(@NonNull Context context, @NonNull EndPointConfig endPointConfig,
                                    @NonNull ConfigProvider configProvider,
                                    @NonNull RealTimeConnectionEventCallback connectionCallback,
                                    @NonNull RealTimeEventDispatcher eventDispatcher,
                                    @NonNull BringgNetworkTrafficCallback trafficCallback,
                                    @NonNull CredentialsProvider credentialsProvider,
                                    @NonNull ShiftStatusUpdater shiftStatusUpdater,
                                    @NonNull EnvironmentStore environmentStore,
                                    @NonNull BringgHttpRequestExecutor httpRequestExecutor,
                                    @NonNull RealTimeConnectionLogger connectionLogger,
                                    @NonNull NetworkConnectionManager networkConnectionManager,
                                    @NonNull ShiftStateProvider shiftStateProvider,
                                    @NonNull ForegroundServiceStateProvider foregroundServiceStateProvider,
                                    @NonNull AlraVioRequestMonitor alraVioRequestMonitor) {
        this.context = context;
        this.endPointConfig = endPointConfig;
        this.eventDispatcher = eventDispatcher;
        this.trafficCallback = trafficCallback;
        this.credentialsProvider = credentialsProvider;
        this.shiftStatusUpdater = shiftStatusUpdater;
        this.environmentStore = environmentStore;
        this.httpRequestExecutor = httpRequestExecutor;
        this.connectionLogger = connectionLogger;
        this.networkConnectionManager = networkConnectionManager;
        this.shiftStateProvider = shiftStateProvider;
        this.foregroundServiceStateProvider = foregroundServiceStateProvider;
        this.alraVioRequestMonitor = alraVioRequestMonitor;
        this.socket = new SocketConnectionManager(this, configProvider, RealTimeAPI.EVENTS, null,
                new HashMap<>());
        // The constructor's callback is the first one registered, and it can be removed later like
        // any other.
        connectionCallbacks.add(connectionCallback);
        // Puts the stored token into the header before any connect; with a null token no
        // Authorization header is set.
        setAuthentication(credentialsProvider.getAuthenticationToken());
    }

    // lifecycle

    @Override
    public void connect() {
        // Nothing is opened without a token, an active shift and network; the url is read again on
        // each call, so a region change made while disconnected applies here.
        if (!isConnectionAllowed()) {
            BringgLog.info(TAG, "connect skipped, not logged in, off shift or offline");
            return;
        }
        socket.setUrl(endPointConfig.getRealtimeUrl(environmentStore.getRegion()));
        socket.connect();
    }

    @Override
    public void disconnect() {
        // Cleared before disconnecting so isSubscribed reads false at once, not only once
        // onDisconnect arrives.
        subscribed = false;
        socket.disconnect();
    }

    @Override
    public void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String authenticationToken,
                                     @Nullable String credentials) {
        // A null or empty token is handled as a logout: the header is dropped and the socket
        // closed.
        if (authenticationToken == null || authenticationToken.isEmpty()) {
            onCredentialsCleared();
            return;
        }
        // Only a changed token forces a reconnect. The same token repeated leaves a connected
        // socket alone, and a disconnected socket picks up the new header on its next connect.
        boolean changed = setAuthentication(authenticationToken);
        if (changed && socket.isConnected()) {
            // the server subscribes a socket by the token it connected with
            socket.reconnect();
        }
    }

    @Override
    public void onCredentialsCleared() {
        setAuthentication(null);
        disconnect();
    }

    /** The token the socket's requests carry; true when it changed. */
    private boolean setAuthentication(@Nullable String authenticationToken) {
        // The header value is a one-element list; for example the token abc gives Authorization:
        // Token token=abc.
        List<String> header = authenticationToken == null ? null
                : Collections.singletonList("Token token=" + authenticationToken);
        // Holding socket.lock keeps this edit of the header map from interleaving with other code
        // that locks on it.
        synchronized (socket.lock) {
            // put and remove both return the old value, so comparing it with the new one tells
            // whether anything changed; removing an absent header returns null, which equals the
            // null header, so the result is false.
            List<String> previous = header == null ? socket.customHeaders.remove("Authorization")
                    : socket.customHeaders.put("Authorization", header);
            return !Objects.equals(previous, header);
        }
    }

    @Override
    public void onRegionChanged(@NonNull String region) {
        // a new url reconnects a connected socket
        socket.setUrl(endPointConfig.getRealtimeUrl(region));
    }

    public void setUseLeanTaskUpdates(boolean useLeanTaskUpdates) {
        eventDispatcher.setUseLeanTaskUpdates(useLeanTaskUpdates);
    }

    // state

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isSubscribed() {
        // A subscribed flag left over from an earlier connection is ignored once the socket is
        // down.
        return subscribed && isConnected();
    }

    @Override
    public long getLastEventTime() {
        return lastEventTime;
    }

    // listeners

    public void registerEventListener(@NonNull RealTimeEventListener listener) {
        eventListeners.add(listener);
    }

    public void unregisterEventListener(@NonNull RealTimeEventListener listener) {
        eventListeners.remove(listener);
    }

    public void registerConnectionEventCallback(@NonNull RealTimeConnectionEventCallback callback) {
        connectionCallbacks.add(callback);
    }

    public void unRegisterConnectionEventCallback(@NonNull RealTimeConnectionEventCallback callback) {
        connectionCallbacks.remove(callback);
    }

    // to the server

    @Override
    public void reportLocation(@NonNull LocationReportData data) {
        socket.broadcast(RealTimeAPI.BROADCAST_LOCATION_UPDATE, data.toJson());
    }

    @Override
    public void sendLowBattery() {
        socket.broadcast(RealTimeAPI.BROADCAST_LOW_BATTERY);
    }

    @Override
    public void sendHighBattery() {
        socket.broadcast(RealTimeAPI.BROADCAST_HIGHT_BATTERY);
    }

    // WebSocketClient

    @Override
    public boolean isConnectionAllowed() {
        // The token is read from the credentials provider on every call, so clearing it blocks the
        // next connect at once.
        String token = credentialsProvider.getAuthenticationToken();
        return token != null && !token.isEmpty() && shiftStateProvider.isOnShift() && Utils.isNetworkConnected(context);
    }

    @Override
    public boolean isLocalUrl() {
        return httpRequestExecutor.isLocal();
    }

    @Override
    public void onConnect() {
        connectionLogger.logConnection();
        // A successful connection shows the network is reachable, so the state goes online before
        // the subscription is sent.
        networkConnectionManager.updateState(StateNetwork.NETWORK_STATE_ONLINE);
        // The payload looks like {"user_id": 12, "token": "abc"}; if a put throws, the error is
        // logged and whatever was already added is still broadcast.
        JSONObject subscription = new JSONObject();
        try {
            subscription.put("user_id", credentialsProvider.getUserId());
            subscription.put("token", credentialsProvider.getAuthenticationToken());
        } catch (JSONException e) {
            BringgLog.error(TAG, "subscription payload, " + e);
        }
        // The subscription is not confirmed here: subscribed stays false until the server's
        // subscribe-success event reaches onEvent, while the callbacks below already hear of the
        // connection.
        socket.broadcast(RealTimeAPI.BROADCAST_SUBSCRIBE, subscription);
        for (RealTimeConnectionEventCallback callback : connectionCallbacks) callback.onRealTimeConnected();
    }

    @Override
    public void onDisconnect() {
        // Every disconnect clears the flag, so after a reconnect the driver counts as subscribed
        // again only once the server confirms.
        subscribed = false;
        BringgLog.info(TAG, "disconnected, foreground service running="
                + foregroundServiceStateProvider.isForegroundServiceRunning());
        for (RealTimeConnectionEventCallback callback : connectionCallbacks) callback.onRealTimeDisconnected();
    }

    @Override
    public void onReconnect() {
        for (RealTimeConnectionEventCallback callback : connectionCallbacks) callback.onRealTimeReconnected();
    }

    @Override
    public void onError(@Nullable Exception e) {
        // Only logs; the subscribed flag and the listeners are left untouched.
        BringgLog.error(TAG, "realtime connection gave up" + (e == null ? "" : ", " + Utils.stackTraceToString(e)));
    }

    @Override
    public void onNetworkEvent() {
        // Any server traffic counts as a successful request, which also sets the network state to
        // online if it was anything else.
        lastEventTime = System.currentTimeMillis();
        trafficCallback.onRequestDone(true);
    }

    @Override
    public void onEvent(String event, Object... arguments) {
        // Only a JSONObject first argument is used; no arguments or any other type give null data
        // to the monitor, the listeners and the dispatcher.
        JSONObject data = arguments != null && arguments.length > 0 && arguments[0] instanceof JSONObject
                ? (JSONObject) arguments[0] : null;
        // Subscribe-success is handled here alone and returns early, so the monitor, the listeners
        // and the dispatcher never see it.
        if (RealTimeAPI.EVENT_SUBSCRIBE_SUCCESS.equals(event)) {
            subscribed = true;
            for (RealTimeConnectionEventCallback callback : connectionCallbacks) callback.onRealTimeSubscribed();
            // the shift may have changed while the driver was not subscribed
            shiftStatusUpdater.getShiftStatusFromRemote(new ShiftStatusCallback(this));
            return;
        }
        // The monitor gets every other event before any listener, so a listener that consumes an
        // event cannot hide it from the monitor.
        alraVioRequestMonitor.onRealTimeEvent(data);
        for (RealTimeEventListener listener : eventListeners) {
            // The first listener that returns true ends the dispatch, and later listeners and the
            // dispatcher are skipped.
            if (listener.onEvent(event, data)) return;
        }
        // Reached only when no listener consumed the event, which includes the case where none are
        // registered.
        eventDispatcher.onEvent(event, data);
    }

    @Override
    public void onKeepAlive() {
        // Each keep-alive tick from the socket is answered with a broadcast to the server.
        socket.broadcast(RealTimeAPI.BROADCAST_BRINGG_KEEP_ALIVE);
    }
}
