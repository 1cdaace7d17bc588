/*
 * Runs the socket.io connection to the realtime server and passes its events to a WebSocketClient.
 * connect() builds the options from configuration and the stored url, then openSocket replaces any
 * earlier socket and registers listeners that call back into this object's IOCallback methods.
 * State is shared through the flags connecting, disconnectRequested, reconnectOnDisconnection and
 * urlChangedWhileConnecting, which the lock guards. A reconnect is done by disconnecting with
 * reconnectOnDisconnection set, so that onDisconnect calls connect() again. For non-local servers
 * the url is forced to https, and its port is set to 443 for websocket or 8443 for polling.
 */
package evlaria.connection.realtime.connection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.realtime.RealTimeConfig;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.util.AndroidLoggingHandler;
import evlaria.util.Utils;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.WebSocket;

/**
 * Handles socket.io communication with the realtime server.
 */
public class SocketConnectionManager implements RealTimeBroadcastingConnection, IOCallback {

    /**
     * Default transports list
     */
    public static final String[] DEFAULT_TRANSPORTS = new String[]{"websocket"};
    /**
     * Replaced on each openSocket call and set to null by clearSocket; isConnected and broadcast
     * depend on it.
     */
    public Socket socket;
    public String url;
    /**
     * Set by TransportListener whenever the engine switches transport; getTransport reports it
     * only while connected.
     */
    public Transport transport;
    /**
     * Set-cookie values captured from responses and sent on later requests; cleared with the
     * socket.
     */
    public List<String> cookies;
    @NonNull
    public final Map<String, List<String>> customHeaders = new HashMap<>();
    @NonNull
    public final WebSocketClient client;
    @NonNull
    public final ConfigProvider configProvider;

    @NonNull
    public final Object lock = new Object();
    @NonNull
    public final String[] apiEvents;
    @Nullable
    public final String[] allowedTransports;
    /**
     * When true, the next onDisconnect opens a new connection instead of staying down.
     */
    public boolean reconnectOnDisconnection;
    /**
     * Marks a disconnect this object asked for, so onDisconnect discards the socket and onConnect
     * closes a connection that finishes afterwards.
     */
    public boolean disconnectRequested;
    /**
     * Set when the url changes before the connection completes; onConnect then triggers a
     * reconnect to the new url.
     */
    public boolean urlChangedWhileConnecting;
    /**
     * True from connect() until onConnect, clearSocket, disconnect or a bad url clears it; connect
     * and reconnect refuse to start while it is set.
     */
    public boolean connecting;

    public SocketConnectionManager(@NonNull WebSocketClient client, @NonNull ConfigProvider configProvider,
            @NonNull String[] apiEvents, @Nullable String[] allowedTransports,
            @NonNull Map<String, String> customHeaders) {
        this.client = client;
        this.configProvider = configProvider;
        this.apiEvents = apiEvents;
        this.allowedTransports = allowedTransports;
        for (Map.Entry<String, String> e : customHeaders.entrySet()) {
            this.customHeaders.put(e.getKey(), Collections.singletonList(e.getValue()));
        }
    }

    /**
     * Extract the port from the given URL.
     *
     * @param url The URL to extract the port from.
     * @return The port or null if not exists.
     */
    public static String extractPort(String url) {
        String port = null;
        if (url != null) {
            int colonPos = url.lastIndexOf(":");
            int slashSlashPos = url.lastIndexOf("//");
            if (colonPos > 0 && colonPos > slashSlashPos && (colonPos + 1) < url.length()) {
                port = url.substring(colonPos + 1);
            }
        }
        return port;
    }

    /**
     * Appends the default port to the given URL.
     *
     * @param url       The URL to append the default port to.
     * @param transport The current used transport.
     * @return The updated URL.
     */
    public static String appendDefaultPort(String url, String transport) {
        String defaultPort;
        if (null != transport && transport.equals("polling")) {
            defaultPort = "8443";
            url += ":" + defaultPort;
        } else if (null != transport && transport.equals("websocket")) {
            defaultPort = "443";
            url += ":" + defaultPort;
        } else if (null == transport) {
            // fallback in case no transport set yet
            defaultPort = "443";
            url += ":" + defaultPort;
        }
        return url;
    }

    /**
     * Initializes internal {@link SocketConnectionManager} socket listeners.
     *
     * @param callback Callback that receives callbacks when the socket receives messages.
     */
    public final void registerSocketListeners(final IOCallback callback) {
        // Socket events go to the given callback, except reconnect, which calls this object's
        // onReconnect directly, and plain messages, which are ignored.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "Got disconnect");
                callback.onDisconnect();
            }
        }).on(Socket.EVENT_MESSAGE, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // Do nothing
            }
        }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "Got reconnect");
                onReconnect();
            }
        }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                BringgLog.error(SocketConnectionManager.class.getSimpleName(), "Got reconnect failed");
                @Nullable Exception e = null;
                if (args != null && args.length > 0) {
                    // The first argument, when present, is taken as the cause and passed on; with
                    // no arguments the callback gets null.
                    e = (Exception) args[0];
                }
                callback.onReconnectFailed(e);
            }
        }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                BringgLog.warn(SocketConnectionManager.class.getSimpleName(), "Got connect timeout");
            }
        }).on(Socket.EVENT_PONG, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // Pongs are passed on only while the keep-alive feature flag is on, and the flag
                // is checked on each pong.
                if (configProvider.getConfiguration().getFeatureFlags().useBringgKeepAlive()) {
                    callback.onKeepAlive();
                }
            }
        }).on(Socket.EVENT_ERROR, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if (args != null && args.length > 0 && args[0] instanceof Exception) {
                    Exception exception = (Exception) args[0];
                    BringgLog.error(SocketConnectionManager.class.getSimpleName(), "got error: " + Utils.stackTraceToString(exception));
                }
            }
        });

        // Listens on the manager rather than the socket, so every transport switch and every
        // connect error is seen.
        socket.io().on(Manager.EVENT_TRANSPORT, new TransportListener(this, callback)).on(Manager.EVENT_CONNECT_ERROR, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                String exception = "";
                if (args != null && args.length > 0 && args[0] instanceof Exception) {
                    exception = Utils.stackTraceToString((Exception) args[0]);
                }
                BringgLog.error(SocketConnectionManager.class.getSimpleName(), "Got connection error: " + exception);
            }
        });
        if (apiEvents != null) {
            for (String apiEvent : apiEvents) {
                // Each configured event name is forwarded to on(), with the name captured per
                // listener, so the client receives the name together with its arguments.
                socket.on(apiEvent, new Emitter.Listener() {
                    private final String eventName = apiEvent;

                    @Override
                    public void call(Object... args) {
                        SocketConnectionManager.this.on(eventName, args);
                    }
                });
            }
        }
    }

    public final void initSocketLogging() {
        // Only when the flag is on, installs the Android logging handler and raises the four
        // socket.io loggers to FINEST. Any failure is logged and connecting goes on.
        if (configProvider.getConfiguration().getFeatureFlags().isSocketEventsLoggingEnabled()) {
            try {
                AndroidLoggingHandler.reset(new AndroidLoggingHandler());
                Logger.getLogger(Socket.class.getName()).setLevel(Level.FINEST);
                Logger.getLogger(IO.class.getName()).setLevel(Level.FINEST);
                Logger.getLogger(io.socket.engineio.client.Socket.class.getName()).setLevel(Level.FINEST);
                Logger.getLogger(Manager.class.getName()).setLevel(Level.FINEST);
            } catch (Exception e) {
                BringgLog.error(SocketConnectionManager.class.getSimpleName(), "initSocketLogging: " + e.getMessage());
            }
        }
    }

    @Override
    public void connect() {
        // Checked once without the lock for a cheap early return, then again under the lock
        // because another thread may have started meanwhile.
        if (isConnecting()) {
            BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "is connecting");
            return;
        }
        synchronized (lock) {
            if (isConnecting()) {
                BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "connect - already connecting");
                return;
            }
            if (isConnected()) {
                return;
            }

            if (url == null) {
                BringgLog.error(SocketConnectionManager.class.getSimpleName(), "connect - no url");
                connecting = false;
                return;
            }
            final RealTimeConfig realTimeConfig = configProvider.getConfiguration().getRealTimeConfig();

            WebSocket.Factory nvWebSocketFactory = WebSocketFactoryProvider.createWebSocketFactory(realTimeConfig);
            IO.Options options = new IO.Options();
            options.webSocketFactory = nvWebSocketFactory;
            options.transports = allowedTransports != null ? allowedTransports : DEFAULT_TRANSPORTS;
            int port;
            try {
                port = Integer.parseInt(extractPort(url));
            } catch (NumberFormatException e) {
                port = -1;
            } catch (
                    NullPointerException e) {
                port = -1;
            }
            options.port = port;
            options.reconnection = true;
            // The socket.io client's own retries use the configured delays, attempt limit and
            // connect timeout.
            options.reconnectionDelay = realTimeConfig.getBaseDelayBetweenRetriesMillis();
            options.reconnectionDelayMax = realTimeConfig.getMaxDelayBetweenRetriesMillis();
            options.reconnectionAttempts = realTimeConfig.getMaxReconnectAttempts();
            options.timeout = realTimeConfig.getConnectionTimeoutMillis();
            // Set before openSocket, so a second connect() racing this one returns early.
            connecting = true;
            urlChangedWhileConnecting = false;
            openSocket(options);
        }
    }

    public void openSocket(IO.Options options) {
        try {
            BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "connecting socket.io to " + url);
            // A malformed url is only printed; in that case connecting is reset and no socket is
            // created.
            Socket previousSocket = socket;
            // Listeners are removed before the old socket is closed, so its disconnect does not
            // reach onDisconnect and tear down the new socket.
            if (previousSocket != null) {
                previousSocket.off();
                previousSocket.io().off();
                previousSocket.close();
            }
            socket = IO.socket(url, options);
            // Listeners are attached before socket.connect(), so the connect event cannot fire
            // before they exist.
            registerSocketListeners(this);
            initSocketLogging();
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            connecting = false;
        }
    }

    @Override
    public void disconnect() {
        // Does nothing when there is no socket, so calling it again after clearSocket is harmless.
        if (socket == null) {
            return;
        }
        synchronized (lock) {
            connecting = false;
            Socket socketClosure = socket;
            if (socketClosure != null) {
                // Set before disconnecting, so the resulting onDisconnect clears the socket and
                // onConnect can close a connection that finishes late.
                disconnectRequested = true;
                socketClosure.disconnect();
            }
        }
    }

    @Override
    public void reconnect() {
        // A reconnect is allowed only while the client permits connections, no connection attempt
        // is running and a connection is open; otherwise it only logs. While connecting,
        // urlChangedWhileConnecting stays set, so onConnect tries again.
        if (client == null || !client.isConnectionAllowed()) {
            BringgLog.warn(SocketConnectionManager.class.getSimpleName(), "reconnect failed - connection not allowed");
            return;
        }

        if (isConnecting() || (disconnectRequested && !reconnectOnDisconnection) || !isConnected()) {
            BringgLog.info(SocketConnectionManager.class.getSimpleName(), "cannot reconnect: isConnecting = " + connecting + " | disconnectRequested = " + disconnectRequested + " | reconnectOnDisconnection = " + reconnectOnDisconnection);
            return;
        }

        synchronized (lock) {
            if (isConnecting() || (disconnectRequested && !reconnectOnDisconnection) || !isConnected()) {
                BringgLog.info(SocketConnectionManager.class.getSimpleName(), "cannot reconnect: isConnecting = " + connecting + " | disconnectRequested = " + disconnectRequested + " | reconnectOnDisconnection = " + reconnectOnDisconnection);
                return;
            }
            BringgLog.info(SocketConnectionManager.class.getSimpleName(), "reconnecting...");
            // The disconnect below leads to onDisconnect, which sees this flag and calls connect()
            // for a new socket.
            reconnectOnDisconnection = true;
            disconnect();
        }
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    @Override
    public String getTransport() {
        // Null while disconnected, even if a transport object from an earlier connection remains.
        if (transport == null || !isConnected()) {
            return null;
        }
        return transport.name;
    }

    @Override
    public void setUrl(String url) {
        // An empty or null url is ignored, so the current url stays.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        synchronized (lock) {

            // A remote url without a port gets the default port for the current transport first;
            // local urls keep their form.
            if (!client.isLocalUrl()) {
                String port = extractPort(url);
                if (port == null) {
                    url = appendDefaultPort(url, getTransport());
                }
            }

            if (this.url == null) {
                normalizeAndStoreUrl(url);
                return;
            }

            String previousUrl = this.url;
            normalizeAndStoreUrl(url);
            // An unchanged url does nothing. A change drops an open connection so it reconnects to
            // the new url; during connecting it is only flagged for onConnect.
            if (!this.url.equals(previousUrl)) {
                if (isConnected()) {
                    BringgLog.warn(SocketConnectionManager.class.getSimpleName(), "url set to " + url + ", reconnecting");
                    reconnectOnDisconnection = true;
                    disconnect();
                } else if (isConnecting()) {
                    urlChangedWhileConnecting = true;
                }
            }
        }
    }

    public void normalizeAndStoreUrl(@NonNull String url) {
        this.url = url;
        // Local urls are stored exactly as given.
        if (!client.isLocalUrl()) {
            if (!this.url.startsWith("https")) {
                this.url = this.url.replace("http", "https");
            }
            if (!this.url.endsWith("443")) {
                int urlLastColonPos = this.url.lastIndexOf(":");
                // When the last colon is the first colon, the only colon is the scheme's and there
                // is no port to remove.
                if (urlLastColonPos == this.url.indexOf(":")) {
                    this.url = appendDefaultPort(this.url, getTransport());
                } else {
                    this.url = this.url.substring(0, urlLastColonPos);
                    this.url = appendDefaultPort(this.url, getTransport());
                }
            }
            BringgLog.info(SocketConnectionManager.class.getSimpleName(), "realtime url set to " + this.url);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Sends the given message to the server.
     *
     * @param message The message to send.
     * @param args    Arguments to send to the server.
     */
    @Override
    public void broadcast(String message, Object... args) {
        // Reads the field once, so clearSocket running on another thread cannot null it between
        // the check and the emit. The message is dropped without notice when not connected.
        Socket currentSocket = socket;
        if (currentSocket != null && currentSocket.connected()) {
            currentSocket.emit(message, args);
            client.onNetworkEvent();
        }
    }

    @Override
    public void onConnect() {
        synchronized (lock) {
            // A disconnect requested while connecting takes effect here, as soon as the connection
            // completes.
            if (disconnectRequested) {
                disconnect();
                return;
            }
            // The client is told about the connection only when a transport is known.
            if (getTransport() != null) {
                BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "current transport: " + getTransport());
                client.onConnect();
            }

            connecting = false;

            // Runs after connecting is cleared, because reconnect() refuses while connecting is
            // true.
            if (urlChangedWhileConnecting) {
                reconnect();
            }
        }
    }

    @Override
    public void onDisconnect() {
        synchronized (lock) {
            if (client != null) {
                client.onDisconnect();
            } else {
                reconnectOnDisconnection = false;
                disconnectRequested = true;
            }

            // Only a requested disconnect discards the socket; after an unrequested drop the
            // socket stays, so the client's built-in reconnection can continue.
            if (disconnectRequested) {
                clearSocket();
            }

            // Clears both flags before connect(), so the new connection is not treated as
            // requested to close.
            if (reconnectOnDisconnection) {
                reconnectOnDisconnection = false;
                disconnectRequested = false;
                connect();
            }

            disconnectRequested = false;
        }
    }

    public void clearSocket() {
        synchronized (lock) {
            Socket socketClosure = socket;
            if (socketClosure != null) {
                // Detaches every socket and manager listener, so no late event from this socket
                // reaches the callbacks.
                socketClosure.off();
                socketClosure.io().off();
            }
            socket = null;
            cookies = null;
            connecting = false;
        }
    }

    @Override
    public void onReconnect() {
        synchronized (lock) {
            if (client != null) {
                // Marked as connecting until the following onConnect clears it, so connect and
                // reconnect wait meanwhile.
                connecting = true;
                client.onReconnect();
            } else {
                clearSocket();
            }
        }
    }

    @Override
    public void onReconnectFailed(@Nullable Exception e) {
        if (e != null) {
            BringgLog.error(SocketConnectionManager.class.getSimpleName(), Utils.stackTraceToString(e));
        }
        synchronized (lock) {
            // Reads the attempt limit from the current socket's manager only to log it.
            int reconnectionAttempts = socket.io().reconnectionAttempts();
            BringgLog.info(SocketConnectionManager.class.getSimpleName(), "connection retries limit reached: " + reconnectionAttempts);
            // Tears the connection down after the retries run out, then reports the failure to the
            // client.
            disconnect();
            if (client != null) {
                client.onError(e);
            }
        }
    }

    @Override
    public void onTransport(Transport transport) {
        final String transportName = transport.name;
        if (client != null) {
            if (!client.isLocalUrl()) {
                String port = extractPort(this.url);
                // A url with no port gets the transport's default port and is flagged to
                // reconnect.
                if (port == null) {
                    if (transportName.equals("websocket")) {
                        url += ":" + "443";
                        urlChangedWhileConnecting = true;
                    } else if (transportName.equals("polling")) {
                        url += ":" + "8443";
                        urlChangedWhileConnecting = true;
                    }
                }
                if (transportName.equals("websocket") && !"443".equals(port)) {
                    changePort("443");
                } else if (transportName.equals("polling") && !"8443".equals(port)) {
                    changePort("8443");
                }
                if (urlChangedWhileConnecting) {
                    if (!url.startsWith("https")) {
                        url = url.replace("http", "https");
                    }
                    // Has no effect while still connecting; the flag stays set, so onConnect
                    // reconnects to the corrected url.
                    reconnect();
                }
            }
        } else {
            disconnect();
        }
    }

    public void changePort(String port) {
        // Keeps everything up to and including the last colon and replaces the rest, so the url
        // must end with ":port".
        int colonIndex = url.lastIndexOf(":");
        url = url.substring(0, colonIndex + 1) + port;
        urlChangedWhileConnecting = true;
    }

    @Override
    public void on(String event, Object... arguments) {
        if (client != null) {
            // Each incoming event counts as network activity before the client handles it.
            client.onNetworkEvent();
            client.onEvent(event, arguments);
        } else {
            clearSocket();
        }
    }

    @Override
    public void onKeepAlive() {
        if (client != null) {
            client.onKeepAlive();
        } else {
            disconnect();
        }
    }
}
