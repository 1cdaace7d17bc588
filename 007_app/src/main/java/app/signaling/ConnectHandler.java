/*
 * Handles the server's reply to a connect request on the client's executor, branching on the
 * integer result code "r". A zero result does several things in turn: it records the session
 * identity, stores the ICE servers and upserts the local user in the chat database. It then moves
 * pending events to the send queue, replays stored push-token register and unregister requests,
 * notifies the connection listener and uploads saved call stats. Any other result first closes the
 * current connection. Code 15 then builds and starts a new connection to the server named in the
 * reply, and every other code is reported to the listener as a MilatroError. A JSON parse failure
 * ends the task with a printed stack trace.
 */
package app.signaling;

import android.content.Context;

import app.socket.SocketEvent;
import app.signal.IceServerInfo;
import app.state.PreferenceStore;
import app.state.SdkState;
import app.state.ServerRegistry;
import app.state.MilatroRequests;
import app.dispatch.PacketDispatcher;
import app.dispatch.SocketConnection;
import chat.storage.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a RequestHandler; handle only schedules work and returns at once, so callers never
 * wait on database, network or listener work.
 */
public final class ConnectHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent event) {

        // All work runs inside this Runnable, so every listener callback below fires on the
        // executor's thread, after handle has already returned.
        client.executor.execute(new Runnable() {

            @Override
            public final void run() {
                event.parse();
                // The listener is read once per run; a listener set on the client while this task
                // is running is not used by it.
                MilatroConnectionListener connectionListener = client.connectionListener;
                event.parse();
                try {
                    // A null event.data yields a result of 0 and takes the success path, while a
                    // data object without "r" throws JSONException and the whole task ends in the
                    // outer catch.
                    int r = event.data != null ? event.data.getInt("r") : 0;
                    if (r == 0) {
                        // connected is set before the required fields are read, so a missing
                        // userId or connectionId leaves it true while the rest of this branch is
                        // skipped by the thrown JSONException.
                        client.connected = true;
                        JSONObject call = new JSONObject();
                        // userId and connectionId use getString and getInt and are required;
                        // displayName, projectId and chatAgent use the opt methods and fall back
                        // to "", 0 and false when absent.
                        String userId = event.data != null ? event.data.getString("userId") : null;
                        String displayName = event.data != null ? event.data.optString("displayName") : "";
                        int projectId = event.data != null ? event.data.optInt("projectId", 0) : 0;
                        int connectionId = event.data != null ? event.data.getInt("connectionId") : 0;
                        boolean isChatAgent = event.data != null ? event.data.optBoolean("chatAgent") : false;
                        call.put("userId", userId);
                        call.put("connectionId", connectionId);
                        // ice_servers is optional: when present it replaces
                        // MilatroVideo.iceServers as a whole, and when absent the previous list
                        // stays in place.
                        JSONArray iceServersArr = event.data != null ? event.data.optJSONArray("ice_servers") : null;
                        if (iceServersArr != null) {
                            LinkedList<IceServerInfo> servers = new LinkedList<IceServerInfo>();
                            int idx;
                            for (idx = 0; idx < iceServersArr.length(); ++idx) {
                                JSONObject iceServerJson = iceServersArr.getJSONObject(idx);
                                // Each entry needs urls, username and credential as strings; one
                                // missing key throws and ends the task, and iceServers keeps its
                                // old value because the assignment comes only after the loop.
                                IceServerInfo iceServer = new IceServerInfo(iceServerJson.getString("urls"), iceServerJson.getString("username"), iceServerJson.getString("credential"));
                                servers.add(iceServer);
                            }
                            MilatroVideo.iceServers = servers;
                        }
                        client.userId = userId;
                        client.projectId = projectId;
                        // Upsert of the local user: a user not yet stored is inserted, taking the
                        // display name if one was sent; an existing user keeps its stored name
                        // unless a non-empty displayName arrived, and is written back either way.
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        User user = db.getUser(userId);
                        if (user == null) {
                            user = new User(userId);
                            if (!MessageUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            db.insertUser(user);
                        } else {
                            if (!MessageUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            db.updateUser(user);
                        }
                        // Move every pending event into the outgoing queue
                        if (client.socket != null) {
                            // Drains until the retry queue reports empty; take and put move events
                            // one at a time in retry-queue order. An interrupt during one transfer
                            // is only printed, and the loop then checks the queue again.
                            while (!client.socket.retryQueue.isEmpty()) {
                                try {
                                    SocketEvent queuedEvent = client.socket.retryQueue.take();
                                    client.socket.sendQueue.put(queuedEvent);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        Context context = client.context;
                        String pkg = context.getPackageName();
                        // The stored value is a JSON object with "status" and "token", keyed by
                        // package name so each app package keeps its own registration record.
                        String pushTokenStr = PreferenceStore.getInstance(context).getValue("push_register_" + pkg);
                        if (pushTokenStr != null) {
                            try {
                                JSONObject pushTokenObj = new JSONObject(pushTokenStr);
                                String status = pushTokenObj.getString("status");
                                // A record already marked "registered" is skipped; any other
                                // status, including a missing one, resends the stored token.
                                if (status != null && status.equals("registered")) {
                                } else {
                                    String pushToken = pushTokenObj.getString("token");
                                    int requestId;
                                    // Request ids come from a counter shared across the SDK; the
                                    // lock makes increment and read one step, so concurrent
                                    // senders never receive the same id. From a counter of 0 the
                                    // first id handed out is 1.
                                    synchronized (SdkState.counterLock) {
                                        requestId = ++SdkState.requestCounter;
                                    }
                                    MilatroRequests.registerPushToken(client, pushToken, pkg, requestId);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // push_unregister holds a JSON array of pending unregisters, each with
                        // token, user_id and project_id, and each entry is sent with its own new
                        // request id. A malformed entry throws and skips the entries after it,
                        // though earlier ones have already been sent.
                        String pushTokenUnregStr = PreferenceStore.getInstance(context).getValue("push_unregister");
                        if (pushTokenUnregStr != null) {
                            try {
                                JSONArray arr = new JSONArray(pushTokenUnregStr);
                                int entryIndex;
                                for (entryIndex = 0; entryIndex < arr.length(); ++entryIndex) {
                                    JSONObject unregisterEntry = arr.getJSONObject(entryIndex);
                                    String token = unregisterEntry.getString("token");
                                    String unregisterUserId = unregisterEntry.getString("user_id");
                                    int unregisterProjectId = unregisterEntry.getInt("project_id");
                                    int unregisterRequestId;
                                    synchronized (SdkState.counterLock) {
                                        unregisterRequestId = ++SdkState.requestCounter;
                                    }
                                    MilatroRequests.unregisterPushToken(client, token, pkg, unregisterUserId, unregisterProjectId, unregisterRequestId);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // connecting records whether this client has connected successfully
                        // before. The first success reports onConnectionConnected with false and
                        // starts the session if it is not running; later successes report true and
                        // leave the session alone. Chat agents fetch their chat request list in
                        // both cases.
                        if (!client.connecting) {
                            client.connecting = true;
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, false);
                            }
                            if (!client.session.running) {
                                client.session.start();
                            }
                            if (isChatAgent) {
                                client.getChatRequests(new ChatRequestListCallback(client));
                            }
                        } else {
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, true);
                            }
                            if (isChatAgent) {
                                client.getChatRequests(new ChatRequestListCallback(client));
                            }
                        }
                        // Send stored call stats, in batches when there are more than 60 entries
                        String statsStr = PreferenceStore.getInstance(context).getValue("stats");
                        // The stored value is a JSON array of objects, each mapping a stats id to
                        // an array of entries; only the first key of each object is read.
                        if (statsStr != null && statsStr.length() > 0) {
                            JSONArray stats = new JSONArray(statsStr);
                            if (stats.length() > 0) {
                                for (int j = 0; j < stats.length(); ++j) {
                                    JSONObject statsEntry = stats.getJSONObject(j);
                                    String statsId = statsEntry.keys().next();
                                    JSONArray statsData = statsEntry.getJSONArray(statsId);
                                    if (statsData != null && statsData.length() > 0) {
                                        // Arrays of 61 or more entries are split: entries are
                                        // appended one by one and flushed when k is a nonzero
                                        // multiple of 60 or the last index. For 130 entries the
                                        // flushes come at k=60 with 61 entries (0 to 60), at k=120
                                        // with 60 entries (61 to 120) and at k=129 with the last
                                        // 9.
                                        if (statsData.length() > 60) {
                                            JSONArray statsSend = new JSONArray();
                                            for (int k = 0; k < statsData.length(); ++k) {
                                                statsSend.put(statsData.getJSONObject(k));
                                                if ((k > 0 && k % 60 == 0) || k == statsData.length() - 1) {
                                                    MessageUtils.sendCallStats(context, client.connectToken, statsId, client.deviceId, statsSend);
                                                    statsSend = new JSONArray();
                                                }
                                            }
                                            // Skips the single whole-array send below, which is
                                            // used only for arrays of 1 to 60 entries.
                                            continue;
                                        }
                                        MessageUtils.sendCallStats(context, client.connectToken, statsId, client.deviceId, statsData);
                                    }
                                }
                            }
                        }
                    } else {
                        // Every nonzero result closes the current connection first, before
                        // deciding between a redirect and an error report.
                        if (client.connection != null) {
                            if (client.connection.dispatcher != null) {
                                // Clears the active flag before disconnecting, so the old
                                // connection's dispatcher is marked inactive for that disconnect.
                                client.connection.dispatcher.reconnect = false;
                            }
                            client.connection.closeAll();
                        }

                        // The server asks the client to reconnect to another server
                        if (r == 15) {
                            // change_to_server is read as a URI supplying host and port; a
                            // malformed URI is caught as URISyntaxException and no new connection
                            // is made. The same host is used both as the address and as the SSL
                            // accepted IP.
                            String serverAddr = event.data != null ? event.data.getString("change_to_server") : null;
                            try {
                                URI u = new URI(serverAddr);
                                ServerRegistry.currentAddress = new SocketAddress(u.getHost(), u.getPort(), u.getHost());
                                client.reconnectCount = -1;
                                client.maxRetries = 0;
                                String ipV4 = "";
                                String ipV6 = "";

                                // host starts as the redirect host name and is replaced below by a
                                // resolved literal address when one suits the device's network.
                                String host = ServerRegistry.currentAddress.getIp();
                                InetAddress[] allByName;
                                try {
                                    allByName = InetAddress.getAllByName(host);
                                    if (allByName != null) {
                                        // When DNS returns several addresses of one family, the
                                        // last one wins. A failed lookup leaves both strings
                                        // empty, so the host name is kept.
                                        for (final InetAddress inetAddress : allByName) {
                                            if (inetAddress != null) {
                                                if (inetAddress instanceof Inet4Address) {
                                                    ipV4 = inetAddress.getHostAddress();
                                                } else if (inetAddress instanceof Inet6Address) {
                                                    ipV6 = inetAddress.getHostAddress();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // A short non-loopback address means the device has a local IPv4 address
                                boolean hasLocalIPV4 = false;
                                try {
                                    final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                                    if (networkInterfaces != null) {
                                        while (networkInterfaces.hasMoreElements()) {
                                            final NetworkInterface nextElement = networkInterfaces.nextElement();
                                            final Enumeration<InetAddress> inetAddresses = nextElement.getInetAddresses();
                                            if (inetAddresses != null) {
                                                while (inetAddresses.hasMoreElements()) {
                                                    InetAddress localAddress = inetAddresses.nextElement();
                                                    String hostAddress = localAddress.getHostAddress();
                                                    if (hostAddress != null) {
                                                        if (!localAddress.isLoopbackAddress()) {
                                                            // A dotted IPv4 literal is at most 15 characters, so
                                                            // any non-loopback IPv4 interface address passes
                                                            // this length test.
                                                            if (hostAddress.length() < 17) {
                                                                hasLocalIPV4 = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // With a short local address the resolved IPv4 literal is used,
                                // and otherwise the IPv6 one. If the chosen family did not
                                // resolve, host stays the name and the other family is not tried;
                                // for example, a device with a local IPv4 address and a host that
                                // resolved only to IPv6 connects by name.
                                if (hasLocalIPV4) {
                                    if (ipV4.length() > 0) {
                                        host = ipV4;
                                    }
                                } else if (ipV6.length() > 0) {
                                    host = ipV6;
                                }

                                PacketDispatcher dispatcher = new PacketDispatcher(client);
                                // The new connection keeps the secure flag of the connection just
                                // closed and takes its port and SSL accepted IP from the redirect
                                // address.
                                SocketConnection connection = new SocketConnection(dispatcher, host, ServerRegistry.currentAddress.getPort(), client.connection.secure, ServerRegistry.currentAddress.getSslAcceptedIP());
                                // The client, its socket and its session each hold a connection
                                // reference, so all three are pointed at the same new object
                                // before it starts.
                                client.connection = connection;
                                if (client.socket != null) {
                                    client.socket.connection = connection;
                                }
                                if (client.session != null) {
                                    client.session.connection = connection;
                                }
                                try {
                                    // A failure to start is only printed; the client still holds
                                    // the new, unstarted connection.
                                    connection.start();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (URISyntaxException ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            // Reached for every nonzero code except 15.
                            client.alreadyConnected = false;
                            if (connectionListener != null) {
                                MilatroError error = new MilatroError(r, "Authentication failed.");
                                // Codes without a case, such as 9 or 13, keep the generic
                                // "Authentication failed." message.
                                switch (r) {
                                    case 1: {
                                        error = new MilatroError(r, "Access token is missing.");
                                        break;
                                    }
                                    case 2: {
                                        error = new MilatroError(r, "Access token can not be decoded.");
                                        break;
                                    }
                                    case 3: {
                                        error = new MilatroError(r, "Access token format is invalid.");
                                        break;
                                    }
                                    case 4: {
                                        error = new MilatroError(r, "HS256 must be used to generate the access token.");
                                        break;
                                    }
                                    case 5: {
                                        error = new MilatroError(r, "API key is not found.");
                                        break;
                                    }
                                    case 6: {
                                        // Code 6 reports the error and then asks the listener for
                                        // a new token, returning so the onConnectionError after
                                        // the switch is not called a second time.
                                        connectionListener.onConnectionError(client, new MilatroError(r, "Access token is expired or invalid."));
                                        connectionListener.onRequestNewToken(client);
                                        return;
                                    }
                                    case 7: {
                                        error = new MilatroError(r, "Access token payload is incorrect.");
                                        break;
                                    }
                                    case 8: {
                                        error = new MilatroError(r, "Project is not found.");
                                        break;
                                    }
                                    case 10: {
                                        error = new MilatroError(r, "Invalid signature.");
                                        break;
                                    }
                                    case 11: {
                                        error = new MilatroError(r, "Account expired.");
                                        break;
                                    }
                                    case 12: {
                                        error = new MilatroError(r, "Account deactivated.");
                                        break;
                                    }
                                }
                                // Every code except 6 gets exactly one error callback here; with
                                // no listener nothing is reported, though alreadyConnected has
                                // still been cleared.
                                connectionListener.onConnectionError(client, error);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    // Any JSONException from either branch ends the task here; steps already
                    // taken, such as setting connected or closing the connection, are not undone.
                    ex.printStackTrace();
                }
            }
        });
    }

}
