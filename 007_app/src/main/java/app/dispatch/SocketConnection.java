/*
 * Owns one TCP or TLS connection on its own io-thread. run connects, checks the hostname when TLS
 * is used, and enqueues an AUTHEN event on the client's MessageChannel. It then reads bytes into
 * readBuffer and hands them to PacketDispatcher.readPackets. When reading stops, it closes the
 * socket and streams and tells the listener. If the dispatcher's reconnect flag is set, it builds
 * and starts a replacement connection after a growing delay, so each instance serves a single
 * connection attempt. sendPacket writes events in the same 8-byte-header format that readPackets
 * parses, and MessageChannel's thread calls it.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;

import app.socket.RequestType;
import app.socket.SocketEvent;
import ssl.SslUtil;
import app.state.SdkState;
import app.state.ServerRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class SocketConnection extends Thread {
    /**
     * Target for socket.connect. The String constructor tries to resolve the name when the address
     * is built, and an unresolved address makes connect throw later.
     */
    public InetSocketAddress address;
    public PacketDispatcher dispatcher;
    public InputStream inputStream;
    public OutputStream outputStream;
    public Socket socket;
    /**
     * Name the TLS session is verified against. On reconnect it receives the address's
     * sslAcceptedIP, which can differ from the host actually dialled.
     */
    public String host;
    // connected is set to true only after both the TCP connect and SSL handshake succeed.
    public boolean connected = false;

    // 5 MB direct ByteBuffer reused across reads
    public final ByteBuffer readBuffer = ByteBuffer.allocateDirect(5242880);
    /**
     * Starts at construction time, so IdleWatchdog measures idleness from creation until
     * PacketDispatcher.dispatch first updates it.
     */
    public long lastActivity = System.currentTimeMillis();
    /**
     * Chooses SSLSocket or a plain Socket in the constructor, and is passed on unchanged to every
     * replacement connection.
     */
    public boolean secure = false;
    /**
     * Milliseconds that socket.connect may block in run.
     */
    public int connectTimeout = 15000;
    /**
     * Shared by all instances and created on first use by a secure constructor.
     */
    public static SSLSocketFactory sslSocketFactory = null;
    public static HostnameVerifier hostnameVerifier = null;

    // Initialise the shared SSL socket factory and the hostname verifier
    public static void initSsl() {
        // If the factory cannot be created, the exception is only logged and sslSocketFactory
        // stays null. The verifier is the platform default used by HttpsURLConnection.
        try {
            sslSocketFactory = SslUtil.createSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Builds the address from host and port, then delegates to the main constructor.
     */
    public SocketConnection(PacketDispatcher dispatcher, String serverHost, int serverPort, boolean secure, String host) {
        this(dispatcher, new InetSocketAddress(serverHost, serverPort), secure, host);
    }

    /**
     * Only creates the unconnected socket. Nothing touches the network until start runs run on the
     * io-thread named "io-thread".
     */
    public SocketConnection(PacketDispatcher dispatcher, InetSocketAddress inetSocketAddress, boolean secure, String host) {
        super("io-thread");
        this.address = inetSocketAddress;
        this.dispatcher = dispatcher;
        this.secure = secure;
        this.host = host;
        // Use SSL socket factory for secure connections, plain TCP otherwise
        if (secure) {
            // The first secure connection builds the shared factory, and later ones reuse it.
            if (sslSocketFactory == null) {
                initSsl();
            }
            try {
                this.socket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            this.socket = new Socket();
        }
    }

    @Override // java.lang.Thread
    public final void run() {
        int connectTimeout = SocketConnection.this.connectTimeout;
        boolean opened;
        try {
            // Blocks for up to connectTimeout ms. A timeout, refusal or unresolved address throws
            // IOException, so opened is false and control goes straight to cleanup and the
            // reconnect step.
            this.socket.connect(this.address, connectTimeout);
            if (this.secure) {
                SSLSocket sslSocket = (SSLSocket) this.socket;
                // The handshake is started explicitly, so a TLS failure surfaces here as an
                // IOException rather than on the first read.
                sslSocket.addHandshakeCompletedListener(new EmptyHandshakeListener());
                sslSocket.startHandshake();
                Objects.toString(sslSocket.getSession().getPeerPrincipal());
                // The check uses host rather than the dialled address. On a mismatch the socket is
                // closed and an IOException is thrown, which the handler below treats like any
                // other connect failure.
                if (!hostnameVerifier.verify(this.host, sslSocket.getSession())) {
                    if (this.socket.isConnected() && (!this.socket.isClosed())) {
                        try {
                            this.socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    throw new IOException("SSL/TLS - Hostname not valid: " + this.host + "; PeerPrincipal: " + sslSocket.getSession().getPeerPrincipal());
                }
            }
            // Streams are taken only after connect and verification succeed, so they stay null on
            // every failure path.
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            opened = true;
            this.connected = true;
        } catch (IOException ex) {
            opened = false;
            this.address.getHostName();
            this.address.getPort();
        } catch (IllegalArgumentException ex) {
            ex.getMessage();
            opened = false;
        }

        // Authentication and reading start only when setup succeeded and the socket still reports
        // connected.
        if (opened && this.socket.isConnected()) {
            // Success resets the back-off to 500 ms and reconnectCount to 0, so counting for server rotation
            // starts over.
            this.dispatcher.reconnectDelay = 500;
            MilatroClient milatroClient = this.dispatcher.client;
            milatroClient.reconnectCount = 0;

            SocketEvent socketEvent = new SocketEvent(RequestType.AUTHEN);
            socketEvent.put("accesstoken", milatroClient.connectToken);
            synchronized (SdkState.counterLock) {
                // Takes the next counter value under counterLock, so concurrent requests get
                // distinct ids. For example, a counter of 41 sends 42 and leaves the counter at
                // 42.
                socketEvent.put("requestId", Integer.valueOf(SdkState.requestCounter + 1));
                SdkState.requestCounter++;
            }
            socketEvent.put("sdkVersion", "1.1.8");
            WindowManager windowManager = (WindowManager) milatroClient.context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            // getSize exists from API 13 (HONEYCOMB_MR2). Older releases use the separate width
            // and height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                defaultDisplay.getSize(screenSize);
            } else {
                screenSize.x = defaultDisplay.getWidth();
                screenSize.y = defaultDisplay.getHeight();
            }
            // Sent as width x height text, for example 1080x1920.
            socketEvent.put("screenSize", screenSize.x + "x" + screenSize.y);
            socketEvent.put("platformVersion", Build.VERSION.RELEASE);
            socketEvent.put("deviceName", Build.MODEL);
            socketEvent.put("platform", 2);
            socketEvent.put("deviceId", milatroClient.deviceId);
            // Without reuseSession, a new sessionId of the form "<deviceId>-<current millis>" is stored
            // in sessionToken. Otherwise the stored sessionToken is reused.
            if (!milatroClient.reuseSession) {
                StringBuilder sb = new StringBuilder();
                sb.append(milatroClient.deviceId);
                sb.append("-");
                sb.append(System.currentTimeMillis());
                milatroClient.sessionToken = sb.toString();
                socketEvent.put("sessionId", milatroClient.sessionToken);
            } else {
                socketEvent.put("sessionId", milatroClient.sessionToken);
            }
            MessageChannel messageChannel = milatroClient.socket;
            if (messageChannel != null) {
                // connected is already true at this point, so isSocketOpen passes and
                // MessageChannel sends this AUTHEN even though the client does not yet report
                // being connected.
                messageChannel.enqueue(socketEvent);
            }
            // isConnected stays true after close, so the loop ends only on end of stream or an
            // IOException, such as a close by IdleWatchdog.
            while (this.socket.isConnected()) {
                int emptyRead = 0;
                try {
                    // read blocks until data arrives, the stream ends with -1, or an exception is
                    // thrown.
                    byte[] chunk = new byte[4096];
                    int read = this.inputStream.read(chunk);
                    // A return of -1 breaks the loop. A return of 0 simply reads again.
                    if (read <= 0) {
                        emptyRead = read;
                    } else {
                        // Appends the chunk, flips readBuffer for readPackets, then compacts. Any
                        // partial packet that readPackets rewound to stays at the front and is
                        // completed by the next chunk.
                        this.readBuffer.put(chunk, 0, read);
                        this.readBuffer.flip();
                        this.dispatcher.readPackets(this, this.readBuffer);
                        this.readBuffer.compact();
                    }
                    if (emptyRead < 0) {
                        break;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }

        // Runs on every exit path, including a failed connect, so the socket and streams are
        // released before the listener is told or a reconnect begins.
        closeAll();

        final PacketDispatcher packetDispatcher = SocketConnection.this.dispatcher;
        // The whole disconnect and reconnect sequence, including the back-off sleep, holds
        // listenerLock. PacketDispatcher.dispatch on any connection waits until it ends.
        synchronized (SdkState.listenerLock) {
            MilatroClient client = packetDispatcher.client;
            // The client is marked disconnected before the listener is called. The listener is
            // also told whether a reconnect will follow.
            client.connected = false;
            MilatroConnectionListener milatroConnectionListener = client.connectionListener;
            if (milatroConnectionListener != null) {
                milatroConnectionListener.onConnectionDisconnected(client, packetDispatcher.reconnect);
            }
            if (packetDispatcher.reconnect) {
                try {
                    // Sleeps for the current delay, then doubles it up to a cap of 5000 ms: 500,
                    // 1000, 2000, 4000, 5000, 5000. A successful run of the next connection resets
                    // it to 500.
                    Thread.sleep(packetDispatcher.reconnectDelay);
                } catch (InterruptedException ex) {
                    Logger.getLogger(PacketDispatcher.class.getName()).log(Level.SEVERE, null, ex);
                }
                packetDispatcher.reconnectDelay *= 2L;
                if (packetDispatcher.reconnectDelay > 5000) {
                    packetDispatcher.reconnectDelay = 5000;
                }
                List<SocketAddress> list = ServerRegistry.addresses;
                int serverIndex = client.serverIndex;
                // Rotation: once reconnectCount reaches 2, serverIndex moves to the next entry and
                // wraps to 0 after the last; a serverIndex of -1 also goes to 0. reconnectCount
                // becomes -1 so the increment at the end makes it 0.
                if (client.reconnectCount >= 2) {
                    // Example with three addresses: index 2 is greater than 3 - 2 = 1 and wraps to
                    // 0, while index 0 moves to 1.
                    if (serverIndex == -1 || serverIndex > list.size() - 2) {
                        serverIndex = 0;
                    } else {
                        serverIndex++;
                    }
                    client.serverIndex = serverIndex;
                    client.reconnectCount = -1;
                }
                // A serverIndex of -1 means the registry's current address is used instead of the list.
                SocketAddress socketAddress = serverIndex == -1 ? ServerRegistry.currentAddress : list.get(serverIndex);
                String ip = socketAddress.getIp();
                String dialHost = ip;
                int port = socketAddress.getPort();
                String sslAcceptedIP = socketAddress.getSslAcceptedIP();
                String ipv4Address = "";
                String ipv6Address = "";
                try {
                    // getAllByName returns literal addresses unchanged and resolves names. For
                    // each family the last address found is kept. On failure both stay empty, so
                    // the registry ip is dialled.
                    InetAddress[] allByName = InetAddress.getAllByName(ip);
                    if (allByName != null) {
                        for (InetAddress inetAddress : allByName) {
                            if (inetAddress != null) {
                                if (inetAddress instanceof Inet4Address) {
                                    ipv4Address = inetAddress.getHostAddress();
                                } else if (inetAddress instanceof Inet6Address) {
                                    ipv6Address = inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                boolean hasShortLocalAddress = false;
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    if (networkInterfaces != null) {
                        while (networkInterfaces.hasMoreElements()) {
                            NetworkInterface nextElement = networkInterfaces.nextElement();
                            Enumeration<InetAddress> inetAddresses = nextElement.getInetAddresses();
                            if (inetAddresses != null) {
                                while (inetAddresses.hasMoreElements()) {
                                    InetAddress localAddress = inetAddresses.nextElement();
                                    String hostAddress = localAddress.getHostAddress();
                                    // A text under 17 characters includes every IPv4 address, at
                                    // most 15 characters, and also short IPv6 forms. hasShortLocalAddress marks a
                                    // usable local address of that kind.
                                    if (hostAddress != null && !localAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                        hasShortLocalAddress = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // With such a local address, the IPv4 result is used. Otherwise the IPv6 result is
                // used if there is one. When the chosen family found nothing, dialHost remains the
                // registry ip.
                if (hasShortLocalAddress) {
                    if (ipv4Address.length() > 0) {
                        dialHost = ipv4Address;
                    }
                } else if (ipv6Address.length() > 0) {
                    dialHost = ipv6Address;
                }
                // The replacement keeps this connection's secure flag and verifies against
                // sslAcceptedIP instead of dialHost.
                SocketConnection socketConnection = new SocketConnection(packetDispatcher, dialHost, port, secure, sslAcceptedIP);
                // The new connection is set on the client, the MessageChannel and the IdleWatchdog
                // before it starts, so queued sends and the watchdog use it.
                client.connection = socketConnection;
                MessageChannel messageChannel = client.socket;
                if (messageChannel != null) {
                    messageChannel.connection = socketConnection;
                }
                IdleWatchdog watchdog = client.session;
                if (watchdog != null) {
                    watchdog.connection = socketConnection;
                }
                try {
                    // start launches the new io-thread, whose run repeats this whole cycle. This
                    // thread finishes once the counter is updated and the lock released.
                    socketConnection.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // reconnectCount counts reconnect attempts since the last success or rotation.
                client.reconnectCount++;
            }
        }
    }

    /**
     * This class never clears connected, so after closeAll it is the isClosed check that turns the
     * result false.
     */
    public final boolean isSocketOpen() {
        return (this.socket == null || !this.connected || !this.socket.isConnected() || this.socket.isClosed()) ? false : true;
    }

    /**
     * Closing the socket makes a read blocked in run throw, which ends the read loop there. The
     * stream closes below run whether or not the socket was open.
     */
    public final void closeAll() {
        // May be called from both IdleWatchdog and this thread. Closes happen only when the stream
        // is open, and IOExceptions are only logged.
        if (this.socket.isConnected() && (!this.socket.isClosed())) {
            try {
                this.socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Streams are null if run never got past setup, for example after a failed connect or
        // hostname check.
        InputStream inputStream = this.inputStream;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        OutputStream outputStream = this.outputStream;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /***
     * Serialises a SocketEvent into the Milatro binary wire format:
     *   [prefix (2 bytes)] + [length (4 bytes)] + [type (2 bytes)] + [payload (length bytes)]
     * If a JSONObject body is present and no raw bytes are set, the JSON is converted to bytes.
     * Returns false if the packet could not be written.
     */
    public final boolean sendPacket(SocketEvent event) {
        boolean written;
        JSONObject body = event.data;
        // JSON is serialised only when no length is set yet, so an event that already carries raw
        // bytes keeps them. For example, {"a":1} becomes 7 UTF-8 bytes and length 7.
        if (body != null && event.length == 0) {
            try {
                byte[] bytes = body.toString().getBytes("UTF-8");
                event.payload = bytes;
                event.length = bytes.length;
            } catch (UnsupportedEncodingException unused) {
                return false;
            }
        }
        // The extra 8 bytes hold the 2-byte prefix, 4-byte length and 2-byte type that readPackets
        // reads back. A 7-byte payload gives a 15-byte packet.
        ByteBuffer packet = ByteBuffer.allocate(event.length + 8);
        packet.put(SocketEvent.header);
        packet.putInt(event.length);
        packet.putShort(event.type);
        packet.put(event.payload);
        // After flip, position is 0 and remaining equals the packet size, so write sends the whole
        // backing array from the start.
        packet.flip();
        byte[] array = packet.array();
        int position = 0;
        int remaining = packet.remaining();
        // Returns false without writing if run has not yet opened the streams. A write on a closed
        // socket throws, is logged, and also returns false.
        if (this.outputStream == null || !this.socket.isConnected()) {
            written = false;
        } else {
            try {
                this.outputStream.write(array, position, remaining);
                written = true;
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
                written = false;
            }
        }
        event.toString();
        return written;
    }
}
