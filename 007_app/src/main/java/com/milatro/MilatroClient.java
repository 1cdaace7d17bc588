/*
 * Serves as the app-facing entry point of a chat and calling client. It opens and tears down a
 * socket connection, builds request events for chat, push and account operations, and reads cached
 * conversations from a local SQLite database. The usual request path takes a fresh id from the
 * shared SdkState counter and stores the caller's StatusListener in SdkState.statusListeners, or
 * its CallbackListener in callbacksByRequestId, under that id. It then hands a SocketEvent
 * carrying the id to the message channel or to a MilatroRequests helper. Connection setup and
 * teardown, local database queries and the connection listener change run in order on one
 * single-threaded executor, while the other request methods run on the caller's thread. A few
 * live-chat calls go over HTTP through a lazily built Volley queue instead of the socket.
 */
package com.milatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.state.PreferenceStore;
import app.state.RequestFields;
import app.state.SdkState;
import app.state.ServerConfig;
import app.state.ServerRegistry;
import app.state.MilatroRequests;

import app.signaling.ConversationUpdateComparator;
import chat.storage.ChatDatabase;
import chat.storage.StringUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.MessageUtils;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.Queue;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import app.signal.ErrorNotifier;
import app.signal.NamedValue;
import app.dispatch.PacketDispatcher;
import app.dispatch.MessageChannel;
import app.dispatch.IdleWatchdog;
import app.dispatch.SocketConnection;
import app.socket.RequestType;
import app.socket.SocketEvent;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilatroClient {

    /**
     * alreadyConnected is set when a connect task starts and cleared only by disconnect, so a
     * second connect before a disconnect returns at once. connected is not assigned in this class
     * but gates the push-token methods. connecting is only cleared here, by disconnect.
     */
    public boolean alreadyConnected, connecting, connected;
    /**
     * Assigned on the executor by setConnectionListener; the three listeners below are assigned
     * directly on the caller's thread.
     */
    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public UserTypingEventListener userTypingListener;
    public LiveChatEventListener liveChatEventListener;
    public Context context;

    /**
     * Reports the connected flag, which is separate from alreadyConnected: the latter only records
     * that connect has run.
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean isAlreadyConnected() {
        return alreadyConnected;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live map keyed by string call id, not a copy, so callers see later additions and
     * the clearing done by disconnect.
     */
    public ConcurrentHashMap<String, MilatroCall> getCalls() {
        return callsByCallId;
    }

    public ConcurrentHashMap<String, MilatroCall2> getCalls2() {
        return calls2ByCallId;
    }

    public String userId;
    /**
     * Calls are tracked in two kinds, MilatroCall and MilatroCall2, each indexed both by an
     * integer id and by a string call id; disconnect clears all four maps.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> calls2ById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByCallId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> calls2ByCallId = new ConcurrentHashMap<>();
    /**
     * Static, so the room map is shared by every client instance in the process, and disconnect on
     * any instance clears it.
     */
    public static final ConcurrentHashMap<Integer, MilatroRoom> rooms = new ConcurrentHashMap<>();

    /**
     * pendingRequests is emptied by disconnect; pendingMessageQueues and sdpMessages are filled
     * per sid by queueMessage and are not cleared in this class.
     */
    public final ConcurrentHashMap<String, SocketEvent> pendingRequests = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, LinkedBlockingQueue<NamedValue>> pendingMessageQueues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, NamedValue> sdpMessages = new ConcurrentHashMap<>();
    /**
     * Conversations created through createConversation are registered here under their local id
     * before the create request is sent.
     */
    public final ConcurrentHashMap<String, Conversation> conversationsById = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for a reply, keyed by request id; each getter or create method stores its
     * callback here before its request goes out.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbacksByRequestId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Message> messagesById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracksById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroRoom> roomsById = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, ChatRequest> chatRequestsById = new ConcurrentHashMap<>();

    /**
     * Single-thread scheduled executor created in the constructor. Tasks submitted through it run
     * one at a time in submission order, which orders setConnectionListener, connect, disconnect
     * and the local queries relative to each other.
     */
    public final ScheduledExecutorService executor;

    public IdleWatchdog session;
    public MessageChannel socket;
    public SocketConnection connection;
    /**
     * connectToken holds the token given to the last effective connect. sessionToken, projectId
     * and userId are not assigned in this class, but userId gates createConversation and
     * getConversationByUserId. projectId and userId also go into push unregistration entries.
     */
    public String connectToken;
    public String sessionToken;
    public int projectId;
    public String deviceId;
    /**
     * reconnectCount is reset to 0 by each effective connect.
     */
    public int reconnectCount, maxRetries;
    // Index of the ServerRegistry address in use, and whether a reconnect reuses sessionToken.
    public int serverIndex;
    public boolean reuseSession;

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * The assignment is queued on the executor rather than done inline, so a listener set before
     * connect is already in place when the connect task runs.
     */
    public void setConnectionListener(final MilatroConnectionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectionListener = listener;
            }
        });
    }

    public void setChangeEventListener(ChangeEventListener listener) {
        changeEventListener = listener;
    }

    public void setUserTypingEventListener(UserTypingEventListener listener) {
        userTypingListener = listener;
    }

    public void setLiveChatEventListener(LiveChatEventListener listener) {
        liveChatEventListener = listener;
    }

    /**
     * The device id is read from the private "com.milatro.android.sdk" preferences. Only on first
     * run is it generated as "android-" plus a random UUID and written with commit, which blocks
     * until stored. Later runs reuse the same id, which also prefixes local conversation ids. The
     * message channel and idle watchdog are built here but not started, and
     * ChatDatabase.getInstance is called with the context ahead of any query.
     */
    public MilatroClient(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            editor.commit();
        }
        socket = new MessageChannel(this);
        session = new IdleWatchdog();
        ChatDatabase.getInstance(context);
    }

    /**
     * Runs on the executor and reports nothing to the caller: resolution and start failures are
     * printed and swallowed. Only the first ServerRegistry address is used, and a default is added
     * when the registry is empty. The host name is resolved, and the last resolved IPv4 or IPv6
     * address replaces it depending on whether the device seems to have an IPv4 interface. If
     * nothing suitable resolves, the host name itself goes to the SocketConnection.
     */
    public void connect(final String token) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (alreadyConnected) {
                    return;
                }
                // Set before any work, so another connect queued behind this one returns
                // immediately; only disconnect resets it.
                alreadyConnected = true;
                if (ServerRegistry.addresses.isEmpty()) {
                    ServerRegistry.addresses.add(new SocketAddress("v1.signal.example", 9879, "v1.signal.example"));
                }
                final SocketAddress socketAddress = ServerRegistry.addresses.get(0);
                // Each effective connect starts the retry count from zero.
                reconnectCount = 0;
                connectToken = token;
                String ipAddress = socketAddress.getIp();
                String ip4 = "";
                String ip6 = "";
                try {
                    // When the name resolves to several addresses of one family, the loop keeps
                    // the last of each: with two IPv4 records, the second one is used.
                    InetAddress[] addresses = InetAddress.getAllByName(socketAddress.getIp());
                    if (addresses != null) {
                        for (InetAddress address : addresses) {
                            if (address != null) {
                                if (address instanceof Inet4Address) {
                                    ip4 = address.getHostAddress();
                                } else if (address instanceof Inet6Address) {
                                    ip6 = address.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup leaves ip4 and ip6 empty, so ipAddress keeps the host name
                    // from the registry entry.
                    e.printStackTrace();
                }
                boolean hasIpv4 = false;
                try {
                    final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    if (networkInterfaces != null) {
                        while (networkInterfaces.hasMoreElements()) {
                            final Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                            if (inetAddresses != null) {
                                while (inetAddresses.hasMoreElements()) {
                                    final InetAddress inetAddress = inetAddresses.nextElement();
                                    final String hostAddress = inetAddress.getHostAddress();
                                    if (hostAddress != null && !inetAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                        hasIpv4 = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // prefer the resolved IPv4 address when the device has one, otherwise the IPv6 address
                if (hasIpv4) {
                    // With IPv4 present but no IPv4 record for the name, ipAddress stays the host
                    // name; the IPv6 result is not used in that branch.
                    if (ip4.length() > 0) {
                        ipAddress = ip4;
                    }
                } else if (ip6.length() > 0) {
                    ipAddress = ip6;
                }

                // disconnect nulls the channel and watchdog, so a connect after a disconnect
                // rebuilds them here, while the first connect uses the instances made in the
                // constructor.
                if (socket == null) {
                    socket = new MessageChannel(MilatroClient.this);
                }
                if (session == null) {
                    session = new IdleWatchdog();
                }
                // A new SocketConnection is made on every connect. The message channel and idle
                // watchdog are pointed at it before either starts, so neither sends on a stale
                // connection.
                connection = new SocketConnection(new PacketDispatcher(MilatroClient.this), ipAddress, socketAddress.getPort(), true, socketAddress.getSslAcceptedIP());
                socket.connection = connection;
                session.connection = connection;
                try {
                    // The running check keeps an already running channel from being started again;
                    // disconnect clears running before dropping its reference.
                    if (!socket.running) {
                        socket.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The connection is started last, after the channel and watchdog already point
                    // at it.
                    connection.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the executor, so it executes after any connect queued before it. The call, room and
     * pending-request maps are emptied first. Conversations, callbacks, queued sid messages and
     * message maps are left as they are.
     */
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callsById.clear();
                calls2ById.clear();
                callsByCallId.clear();
                calls2ByCallId.clear();
                pendingRequests.clear();
                rooms.clear();
                roomsById.clear();
                // The channel, watchdog and connection are dismantled while holding
                // SdkState.listenerLock, so other code that takes the same lock sees them either
                // fully present or fully gone.
                synchronized (SdkState.listenerLock) {
                    if (socket != null) {
                        // Once the reference is null, every socket-based request method in this
                        // class skips its enqueue through its socket != null check until connect
                        // builds a new channel.
                        socket.running = false;
                        socket = null;
                    }
                    if (session != null) {
                        session.running = false;
                        session = null;
                    }
                    if (connection != null) {
                        if (connection.dispatcher != null) {
                            // The dispatcher's reconnect flag is cleared before the sockets are
                            // closed, and closeAll is only called when isSocketOpen reports an
                            // open socket.
                            connection.dispatcher.reconnect = false;
                        }
                        if (connection.isSocketOpen()) {
                            connection.closeAll();
                        }
                        connection = null;
                    }
                }
                // Reset last, which lets the next connect call proceed past its alreadyConnected
                // check.
                alreadyConnected = false;
                connecting = false;
            }
        });
    }

    /**
     * An entry keyed "sdp" replaces any earlier sdp for that sid, so only the newest is held.
     * Every other key is appended to a per-sid FIFO queue created on first use. For example,
     * candidate, sdp, candidate for sid "s1" leaves one sdp in sdpMessages and the two candidates
     * queued in arrival order. A null key throws from equals.
     */
    public void queueMessage(String sid, NamedValue message) {
        if (message.key.equals("sdp")) {
            sdpMessages.put(sid, message);
        } else {
            LinkedBlockingQueue<NamedValue> messages = pendingMessageQueues.get(sid);
            if (messages == null) {
                messages = new LinkedBlockingQueue<NamedValue>();
                messages.add(message);
                pendingMessageQueues.put(sid, messages);
            } else {
                messages.add(message);
            }
        }
    }

    /**
     * Checks run in order: first not connected, then a null or blank token. Each failure reports
     * error -1 through ErrorNotifier only when a listener is given, and returns without sending.
     * After both checks pass, the token is recorded under "push_register_" plus the package name
     * with status "registering", and MilatroRequests.registerPushToken receives the new request
     * id.
     */
    public void registerPushToken(String deviceToken, StatusListener listener) {
        if (!connected) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "MilatroClient not connected.", listener);
            }
            return;
        }

        if (deviceToken == null || deviceToken.trim().length() == 0) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "Device token can not empty", listener);
            }
            return;
        }
        String packageName = context.getPackageName();
        String key = StringUtil.concat("push_register_", packageName);
        // Written before the request is sent, so the stored status reads "registering" even if no
        // reply ever arrives.
        PreferenceStore.getInstance(context).putTokenStatus(key, deviceToken, "registering");
        int id;
        // Incrementing the shared counter under SdkState.counterLock gives each request a distinct
        // id even across threads; the listener is then stored in SdkState.statusListeners under
        // that id.
        synchronized (SdkState.counterLock) {
            id = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(id, listener);
        MilatroRequests.registerPushToken(this, deviceToken, packageName, id);
    }

    /**
     * Uses the same checks and "registering" record as registerPushToken, but builds the event
     * itself. It sends device type 2, production and voip true, and deleteOthers true. A
     * packageNames array is added only when the list is non-empty: ["a.b", "c.d"] becomes a JSON
     * array of those two strings, while null or empty omits the field.
     */
    public void registerPushTokenAndDeleteOthers(String deviceToken, List<String> packageNames, StatusListener listener) {
        if (!connected) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "MilatroClient not connected.", listener);
            }
            return;
        }

        if (deviceToken == null || deviceToken.trim().length() == 0) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "Device token can not empty", listener);
            }
            return;
        }
        String packageName = context.getPackageName();
        String key = StringUtil.concat("push_register_", packageName);
        PreferenceStore.getInstance(context).putTokenStatus(key, deviceToken, "registering");
        int id;
        synchronized (SdkState.counterLock) {
            id = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(id, listener);
        SocketEvent event = new SocketEvent(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
        event.put("requestId", id);
        event.put("deviceType", 2);
        event.put("production", true);
        event.put("voip", true);
        event.put("packageName", packageName);
        event.put("deviceToken", deviceToken);
        event.put("deleteOthers", true);

        if (packageNames != null && packageNames.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < packageNames.size(); i++) {
                jsonArray.put(packageNames.get(i));
            }
            event.put("packageNames", jsonArray);
        }
        // Without a channel the event is dropped while the listener stays stored under its id.
        if (socket != null && !MessageUtils.isEmpty(deviceToken)) {
            socket.enqueue(event);
        }
    }

    /**
     * After the usual connected and token checks, an entry is appended to the JSON array stored
     * under "push_unregister", keeping earlier entries. The entry holds token, user_id, project_id
     * and user_name, and the array is written back before the request goes out. user_name joins
     * package, project id and user id with dots: "com.example.app", 42 and "u1" give
     * "com.example.app.42.u1".
     */
    public void unregisterPushToken(String deviceToken, StatusListener listener) {
        if (!connected) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "MilatroClient not connected.", listener);
            }
            return;
        }

        if (deviceToken == null || deviceToken.trim().length() == 0) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "Device token can not empty", listener);
            }
            return;
        }
        String packageName = context.getPackageName();
        String id = packageName + "." + projectId + "." + userId;
        // Called for its effect only; the static PreferenceStore.preferences and editor fields are
        // then used directly.
        PreferenceStore.getInstance(context);
        String oldUnregisters = PreferenceStore.preferences.getString("push_unregister", null);
        JSONArray unregisters = null;
        if (oldUnregisters != null) {
            // If the stored text is not valid JSON, the parse throws, unregisters stays null and
            // nothing is written back, so this entry is not recorded. A successful parse appends
            // the entry after the existing ones.
            try {
                unregisters = new JSONArray(oldUnregisters);
                JSONObject unregisterEntry = new JSONObject();
                unregisterEntry.put("token", deviceToken);
                unregisterEntry.put("user_id", userId);
                unregisterEntry.put("project_id", projectId);
                unregisterEntry.put("user_name", id);
                unregisters.put(unregisterEntry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            unregisters = new JSONArray();
            JSONObject unregisterEntry = new JSONObject();
            try {
                unregisterEntry.put("token", deviceToken);
                unregisterEntry.put("user_id", userId);
                unregisterEntry.put("project_id", projectId);
                unregisterEntry.put("user_name", id);
                unregisters.put(unregisterEntry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (unregisters != null) {
            // commit writes synchronously on the calling thread, before the unregister request is
            // built.
            PreferenceStore.editor.putString("push_unregister", unregisters.toString());
            PreferenceStore.editor.commit();
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.unregisterPushToken(this, deviceToken, packageName, userId, projectId, requestId);
    }

    /**
     * Sends a JSON message to one user id. addRequestFields receives the id, the field names
     * "requestId" and "toUser", and the recipient, and the message is added under "message". No
     * connection check is made, so without a channel the event is dropped and the listener remains
     * stored.
     */
    public void sendCustomMessage(String to, JSONObject message, StatusListener listener) {
        int id;
        synchronized (SdkState.counterLock) {
            id = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(id, listener);
        SocketEvent event = new SocketEvent(RequestType.CUSTOM_MESSAGE);
        RequestFields.addRequestFields(id, event, "requestId", "toUser", to);
        event.put("message", message);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Same pattern with the fields "attribute" and "value"; the status argument travels as the
     * value.
     */
    public void changeAttribute(String attribute, String status, StatusListener listener) {
        int id;
        synchronized (SdkState.counterLock) {
            id = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(id, listener);
        SocketEvent event = new SocketEvent(RequestType.CHANGE_ATTRIBUTE);
        RequestFields.addRequestFields(id, event, "requestId", "attribute", attribute);
        event.put("value", status);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Passes null options, giving an unnamed, non-group, non-distinct conversation.
     */
    public void createConversation(List<User> participants, final CallbackListener<Conversation> callback) {
        createConversation(participants, null, callback);
    }

    /**
     * Requires userId; while it is null the callback gets error -1 at once and nothing is sent. A
     * Conversation is built with a local id, stored in conversationsById, and its callback is
     * stored under a fresh request id before the create event goes out. The local id is the device
     * id, "-conversation-" and the current time in milliseconds.
     */
    public void createConversation(List<User> participants, ConversationOptions options, final CallbackListener<Conversation> callback) {
        if (userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
            return;
        }
        String name = "";
        boolean isGroup = false, isDistinct = false;
        String OA_ID = "", CUSTOM_DATA = "", creator = "";
        if (options != null) {
            name = options.getName();
            isGroup = options.isGroup();
            isDistinct = options.isDistinct();
            OA_ID = options.getOaId();
            CUSTOM_DATA = options.getCustomData();
            creator = options.getCreatorId();
        }
        // getName may yield null; the empty string is used instead, so the event always carries a
        // name.
        if (name == null) {
            name = "";
        }
        boolean isFound = false;
        for (int i = 0; i < participants.size(); i++) {
            User p = participants.get(i);
            String pUserId = p.getUserId();
            if (pUserId != null && pUserId.equals(userId)) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            // The caller's list is modified in place. A fixed-size list such as one from
            // Arrays.asList would throw UnsupportedOperationException here.
            participants.add(new User(userId));
        }
        final String localDbId = deviceId + "-conversation-" + System.currentTimeMillis();
        final Conversation conversation = new Conversation();
        conversation.clientId = userId;
        conversation.setName(name);
        conversation.group = isGroup;
        conversation.distinct = isDistinct;
        conversation.participants = participants;
        conversation.localId = localDbId;
        conversation.oaId = OA_ID;
        conversation.customData = CUSTOM_DATA;
        conversation.creator = creator;
        conversationsById.put(localDbId, conversation);
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, callback);
        SocketEvent event = new SocketEvent(RequestType.CHAT_CREATE_CONVERSATION);
        event.put("requestId", requestId);
        event.put("localDbId", conversation.getLocalId());
        event.put("distinct", conversation.isDistinct());
        event.put("isGroup", conversation.isGroup());
        String nameToConv = conversation.getName();
        if (nameToConv == null) {
            nameToConv = "";
        }
        event.put("name", nameToConv);
        // participantsInfo lists every participant, including the current user, with id, name and
        // avatar, while participants lists only the other users' ids. Self "u1" with "u2" and "u3"
        // gives participants ["u2","u3"] and three info objects. A participant with a null id is
        // still put into participants.
        JSONArray participantInfo = new JSONArray();
        JSONArray participantIds = new JSONArray();
        String yourId = conversation.getClientId();
        for (User user : conversation.getParticipants()) {
            String id = user.getUserId();
            JSONObject participant = new JSONObject();
            try {
                participant.put("userId", id);
                participant.put("display_name", user.getName());
                participant.put("avatar_url", user.getAvatarUrl());
                participantInfo.put(participant);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (id == null || yourId == null || !id.equals(yourId)) {
                participantIds.put(user.getUserId());
            }
        }
        event.put("participants", participantIds);
        event.put("participantsInfo", participantInfo);
        event.put("oaId", conversation.getOaId());
        event.put("customData", conversation.getCustomData());
        event.put("creatorId", conversation.getCreator());
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Passes a null oaId, so official-account conversations are filtered by creator below.
     */
    public void getLocalConversations(String userId, CallbackListener<List<Conversation>> listener) {
        getLocalConversations(userId, null, listener);
    }

    /**
     * Runs on the executor and reports through the listener; the userId parameter is used, not the
     * client's own field. With oaId, only the user's conversations with that oaId are read.
     * Without it, all of the user's conversations are read, and those with an oaId are kept only
     * for their creator. Results are sorted with ConversationUpdateComparator, and an empty result
     * is reported as error -3 instead of an empty list.
     */
    public void getLocalConversations(final String userId, final String oaId, final CallbackListener<List<Conversation>> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    listener.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                List<Conversation> conversations = new ArrayList<>();
                if (oaId != null) {
                    ChatDatabase db = ChatDatabase.getInstance(context);
                    conversations = new ArrayList<>();
                    // The query yields one row per member, with the conversation columns first and
                    // the members subquery after them. The code reads the member user id at index
                    // 30, role at 31, name at 34 and avatar at 35. Because of the SELECT *, a
                    // column added to the conversations table would shift these indices.
                    Cursor cursor = db.readDb.rawQuery("SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? AND conversations.oa_id = ? ORDER BY conversations.conversation_id, members.user_id ASC",
                            new String[]{userId, oaId});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // one row per member; rows of the same conversation follow each other
                                String convId = cursor.getString(2);
                                String memberId = cursor.getString(30);
                                // A row with the same conversation id as the last built
                                // conversation adds a participant, and any other row starts a new
                                // conversation. Rows (c1,u1),(c1,u2),(c2,u3) yield c1 with u1 and
                                // u2, and c2 with u3. A conversation without participant rows
                                // still gives one row through the LEFT JOIN, so it gets one User
                                // built from null member columns.
                                if (conversations.size() > 0 && convId.equals(conversations.get(conversations.size() - 1).getId())) {
                                    User user = new User(memberId);
                                    user.setRole(User.Role.getRole(cursor.getString(31)));
                                    user.setName(cursor.getString(34));
                                    user.setAvatarUrl(cursor.getString(35));
                                    conversations.get(conversations.size() - 1).addParticipant(user);
                                } else {
                                    Conversation conversation = new Conversation();
                                    conversation.version = cursor.getInt(0);
                                    conversation.localId = cursor.getString(1);
                                    conversation.conversationId = convId;
                                    conversation.setName(cursor.getString(3));
                                    // Integer flags here and below count as true only when the
                                    // stored value is exactly 1.
                                    conversation.group = cursor.getInt(4) == 1;
                                    conversation.distinct = cursor.getInt(5) == 1;
                                    conversation.clientId = cursor.getString(6);
                                    conversation.updateAt = cursor.getLong(7);
                                    conversation.text = cursor.getString(8);
                                    conversation.lastMsgSender = cursor.getString(9);
                                    conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                    conversation.totalUnread = cursor.getInt(11);
                                    conversation.creator = cursor.getString(12);
                                    conversation.lastTimeNewMsg = cursor.getLong(13);
                                    conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                    conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                    conversation.state = Conversation.State.getState(cursor.getInt(16));
                                    conversation.seqFloor = cursor.getInt(17);
                                    conversation.lastMsgId = cursor.getString(18);
                                    conversation.createAt = cursor.getLong(19);
                                    conversation.lastMsg = cursor.getString(20);
                                    conversation.lastMsgSeqReceived = cursor.getLong(21);
                                    conversation.pinnedMsgId = cursor.getString(22);
                                    conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                    conversation.ended = cursor.getInt(24) == 1;
                                    conversation.oaId = cursor.getString(25);
                                    conversation.customData = cursor.getString(26);
                                    conversation.lastMsgSenderName = cursor.getString(27);
                                    conversation.lastMsgSenderAvatar = cursor.getString(28);
                                    List<User> members = new ArrayList<>();
                                    User user = new User(memberId);
                                    user.setRole(User.Role.getRole(cursor.getString(31)));
                                    user.setName(cursor.getString(34));
                                    user.setAvatarUrl(cursor.getString(35));
                                    members.add(user);
                                    conversation.participants = members;
                                    conversations.add(conversation);
                                }
                            } while (cursor.moveToNext());
                        }
                        // The cursor is closed whether or not it returned rows.
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // The final order comes from the comparator; the SQL ordering only serves the
                    // grouping above.
                    Collections.sort(conversations, new ConversationUpdateComparator());
                } else {
                    ChatDatabase db = ChatDatabase.getInstance(context);
                    conversations = new ArrayList<>();
                    // Same query without the oa_id condition; the official-account rule is applied
                    // per conversation further down.
                    Cursor cursor = db.readDb.rawQuery("SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? ORDER BY conversations.conversation_id, members.user_id ASC",
                            new String[]{userId});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // one row per member; rows of the same conversation follow each other
                                String convId = cursor.getString(2);
                                String memberId = cursor.getString(30);
                                if (conversations.size() > 0 && convId.equals(conversations.get(conversations.size() - 1).getId())) {
                                    User user = new User(memberId);
                                    user.setRole(User.Role.getRole(cursor.getString(31)));
                                    user.setName(cursor.getString(34));
                                    user.setAvatarUrl(cursor.getString(35));
                                    conversations.get(conversations.size() - 1).addParticipant(user);
                                } else {
                                    Conversation conversation = new Conversation();
                                    conversation.version = cursor.getInt(0);
                                    conversation.localId = cursor.getString(1);
                                    conversation.conversationId = convId;
                                    conversation.setName(cursor.getString(3));
                                    conversation.group = cursor.getInt(4) == 1;
                                    conversation.distinct = cursor.getInt(5) == 1;
                                    conversation.clientId = cursor.getString(6);
                                    conversation.updateAt = cursor.getLong(7);
                                    conversation.text = cursor.getString(8);
                                    conversation.lastMsgSender = cursor.getString(9);
                                    conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                    conversation.totalUnread = cursor.getInt(11);
                                    // Kept in a local so the creator filter below can compare it
                                    // with the requested user id.
                                    String creator = cursor.getString(12);
                                    conversation.creator = creator;
                                    conversation.lastTimeNewMsg = cursor.getLong(13);
                                    conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                    conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                    conversation.state = Conversation.State.getState(cursor.getInt(16));
                                    conversation.seqFloor = cursor.getInt(17);
                                    conversation.lastMsgId = cursor.getString(18);
                                    conversation.createAt = cursor.getLong(19);
                                    conversation.lastMsg = cursor.getString(20);
                                    conversation.lastMsgSeqReceived = cursor.getLong(21);
                                    conversation.pinnedMsgId = cursor.getString(22);
                                    conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                    conversation.ended = cursor.getInt(24) == 1;
                                    String convOaId = cursor.getString(25);
                                    conversation.oaId = convOaId;
                                    conversation.customData = cursor.getString(26);
                                    conversation.lastMsgSenderName = cursor.getString(27);
                                    conversation.lastMsgSenderAvatar = cursor.getString(28);
                                    List<User> members = new ArrayList<>();
                                    User user = new User(memberId);
                                    user.setRole(User.Role.getRole(cursor.getString(31)));
                                    user.setName(cursor.getString(34));
                                    user.setAvatarUrl(cursor.getString(35));
                                    members.add(user);
                                    conversation.participants = members;
                                    // official account conversations are only listed for their creator
                                    if (MessageUtils.isEmpty(convOaId) || creator.equals(userId)) {
                                        conversations.add(conversation);
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    Collections.sort(conversations, new ConversationUpdateComparator());
                }
                // An empty list never reaches onSuccess; a user with nothing cached sees error -3
                // "No conversation found.".
                if (conversations.size() > 0) {
                    if (listener != null) {
                        listener.onSuccess(conversations);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * Runs on the executor. The channel type values are joined into a comma-separated list placed
     * directly in the SQL IN clause. isDeleted selects rows whose ended column is 1 when true and
     * 0 when false. For example, types with values 1 and 3 give the condition "type in (1,3)".
     * Grouping, mapping and sorting match getLocalConversations, without the official-account
     * filter.
     */
    public void getLocalConversationsByChannelType(final String userId, final boolean isDeleted, List<Conversation.ChannelType> types, final CallbackListener<List<Conversation>> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    listener.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                // A null type list is rejected with error -1 before any query runs.
                if (types == null) {
                    listener.onError(new MilatroError(-1, "Channel type is null."));
                    return;
                }
                String type = "";
                // Each value is followed by a comma, and the trailing comma is cut off below when
                // the string is non-empty: "1,3," becomes "1,3".
                for (int i = 0; i < types.size(); i++) {
                    type += new StringBuilder().append(types.get(i).getValue()).append(",").toString();
                }
                if (!MessageUtils.isEmpty(type)) {
                    type = type.substring(0, type.length() - 1);
                }
                ChatDatabase db = ChatDatabase.getInstance(context);
                List<Conversation> conversations = new ArrayList<>();
                String query = "SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? AND conversations.type in ("
                        + type + ") AND conversations.ended = ? ORDER BY conversations.conversation_id, members.user_id ASC";
                // Only the user id and the ended flag are bound as arguments; the type list is
                // part of the query text.
                Cursor cursor = db.readDb.rawQuery(query, new String[]{userId, String.valueOf(isDeleted ? 1 : 0)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // one row per member; rows of the same conversation follow each other
                            String convId = cursor.getString(2);
                            String memberId = cursor.getString(30);
                            if (conversations.size() > 0 && convId.equals(conversations.get(conversations.size() - 1).getId())) {
                                User user = new User(memberId);
                                user.setRole(User.Role.getRole(cursor.getString(31)));
                                user.setName(cursor.getString(34));
                                user.setAvatarUrl(cursor.getString(35));
                                conversations.get(conversations.size() - 1).addParticipant(user);
                            } else {
                                Conversation conversation = new Conversation();
                                conversation.version = cursor.getInt(0);
                                conversation.localId = cursor.getString(1);
                                conversation.conversationId = convId;
                                conversation.setName(cursor.getString(3));
                                conversation.group = cursor.getInt(4) == 1;
                                conversation.distinct = cursor.getInt(5) == 1;
                                conversation.clientId = cursor.getString(6);
                                conversation.updateAt = cursor.getLong(7);
                                conversation.text = cursor.getString(8);
                                conversation.lastMsgSender = cursor.getString(9);
                                conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                conversation.totalUnread = cursor.getInt(11);
                                conversation.creator = cursor.getString(12);
                                conversation.lastTimeNewMsg = cursor.getLong(13);
                                conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                conversation.state = Conversation.State.getState(cursor.getInt(16));
                                conversation.seqFloor = cursor.getInt(17);
                                conversation.lastMsgId = cursor.getString(18);
                                conversation.createAt = cursor.getLong(19);
                                conversation.lastMsg = cursor.getString(20);
                                conversation.lastMsgSeqReceived = cursor.getLong(21);
                                conversation.pinnedMsgId = cursor.getString(22);
                                conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                conversation.ended = cursor.getInt(24) == 1;
                                conversation.oaId = cursor.getString(25);
                                conversation.customData = cursor.getString(26);
                                conversation.lastMsgSenderName = cursor.getString(27);
                                conversation.lastMsgSenderAvatar = cursor.getString(28);
                                List<User> members = new ArrayList<>();
                                User user = new User(memberId);
                                user.setRole(User.Role.getRole(cursor.getString(31)));
                                user.setName(cursor.getString(34));
                                user.setAvatarUrl(cursor.getString(35));
                                members.add(user);
                                conversation.participants = members;
                                conversations.add(conversation);
                            }
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // Sorting happens before the size check, so an empty result still reaches the
                // listener as error -3.
                Collections.sort(conversations, new ConversationUpdateComparator());
                if (conversations.size() > 0) {
                    if (listener != null) {
                        listener.onSuccess(conversations);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * The getLastConversations overloads fill defaults, not deleted and no oaId, and end in one of
     * two methods. Each of those registers the callback under a fresh id and calls
     * MilatroRequests.loadConversations.
     */
    public void getLastConversations(int count, CallbackListener<List<Conversation>> listener) {
        getLastConversations(count, false, null, listener);
    }

    public void getLastConversations(int count, String oaId, CallbackListener<List<Conversation>> listener) {
        getLastConversations(count, false, oaId, listener);
    }

    public void getLastConversations(int count, boolean isDeleted, CallbackListener<List<Conversation>> listener) {
        getLastConversations(count, isDeleted, null, listener);
    }

    public void getLastConversations(int count, boolean isDeleted, String oaId, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        // The third and fourth arguments are 0 and Long.MAX_VALUE here, datetime and
        // Long.MAX_VALUE in the After methods, and 0 and datetime in the Before methods. The first
        // boolean is isDeleted; the second is true only in the unread methods. Channel types and
        // chat status are null outside the filter overloads.
        MilatroRequests.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, isDeleted, false, oaId, null, null);
    }

    /**
     * The filter supplies every option, including channel types and chat status; a null filter
     * throws NullPointerException at its first getter, before any request is sent but after the
     * callback is stored.
     */
    public void getLastConversations(int count, ConversationFilter filter, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, filter.isDeleted(), filter.isUnread(), filter.getOaId(), filter.getChannelTypes(), filter.getFilterChatStatus());
    }

    /**
     * Unread variants pass false for deleted and true for the unread flag.
     */
    public void getLastUnreadConversations(int count, CallbackListener<List<Conversation>> listener) {
        getLastUnreadConversations(count, null, listener);
    }

    public void getLastUnreadConversations(int count, String oaId, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, false, true, oaId, null, null);
    }

    public void getConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> listener) {
        getConversationsAfter(datetime, count, false, null, listener);
    }

    public void getConversationsAfter(long datetime, int count, String oaId, CallbackListener<List<Conversation>> listener) {
        getConversationsAfter(datetime, count, false, oaId, listener);
    }

    public void getConversationsAfter(long datetime, int count, boolean isDeleted, CallbackListener<List<Conversation>> listener) {
        getConversationsAfter(datetime, count, isDeleted, null, listener);
    }

    /**
     * datetime is passed as the third argument with Long.MAX_VALUE as the fourth, the reverse
     * placement of the Before variants.
     */
    public void getConversationsAfter(long datetime, int count, boolean isDeleted, String oaId, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, datetime, Long.MAX_VALUE, count, isDeleted, false, oaId, null, null);
    }

    public void getConversationsAfter(long datetime, int count, ConversationFilter filter, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, datetime, Long.MAX_VALUE, count, filter.isDeleted(), filter.isUnread(), filter.getOaId(), filter.getChannelTypes(), filter.getFilterChatStatus());
    }

    public void getUnreadConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> listener) {
        getUnreadConversationsAfter(datetime, count, null, listener);
    }

    public void getUnreadConversationsAfter(long datetime, int count, String oaId, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, datetime, Long.MAX_VALUE, count, false, true, oaId, null, null);
    }

    public void getConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> listener) {
        getConversationsBefore(datetime, count, false, null, listener);
    }

    public void getConversationsBefore(long datetime, int count, String oaId, CallbackListener<List<Conversation>> listener) {
        getConversationsBefore(datetime, count, false, oaId, listener);
    }

    public void getConversationsBefore(long datetime, int count, boolean isDeleted, CallbackListener<List<Conversation>> listener) {
        getConversationsBefore(datetime, count, isDeleted, null, listener);
    }

    /**
     * datetime is passed as the fourth argument, with 0 as the third.
     */
    public void getConversationsBefore(long datetime, int count, boolean isDeleted, String oaId, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, 0, datetime, count, isDeleted, false, oaId, null, null);
    }

    public void getConversationsBefore(long datetime, int count, ConversationFilter filter, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, 0, datetime, count, filter.isDeleted(), filter.isUnread(), filter.getOaId(), filter.getChannelTypes(), filter.getFilterChatStatus());
    }

    public void getUnreadConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> listener) {
        getUnreadConversationsBefore(datetime, count, null, listener);
    }

    public void getUnreadConversationsBefore(long datetime, int count, String oaId, CallbackListener<List<Conversation>> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        MilatroRequests.loadConversations(requestId, this, 0, datetime, count, false, true, oaId, null, null);
    }

    /**
     * On the executor, reserves a request id and stores the callback under it. It then checks the
     * local database when userId is known. A cached conversation goes straight to onSuccess on the
     * executor thread; otherwise the server is asked using the reserved id. While userId is null
     * the local lookup is skipped and the server is always asked.
     */
    public void getConversation(final String convId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (SdkState.counterLock) {
                    requestId = ++SdkState.requestCounter;
                }
                callbacksByRequestId.put(requestId, callback);
                Conversation conversation = null;
                if (userId != null) {
                    conversation = ChatDatabase.getInstance(context).getConversation(convId, userId);
                }
                if (conversation != null) {
                    callback.onSuccess(conversation);
                } else {
                    MilatroRequests.getConversation(requestId, MilatroClient.this, convId);
                }
            }
        });
    }

    /**
     * Like getConversation but always asks the server, bypassing the local database.
     */
    public void getConversationFromServer(final String convId, final CallbackListener<Conversation> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (SdkState.counterLock) {
                    requestId = ++SdkState.requestCounter;
                }
                callbacksByRequestId.put(requestId, listener);
                MilatroRequests.getConversation(requestId, MilatroClient.this, convId);
            }
        });
    }

    /**
     * Reads synchronously on the caller's thread from the local database.
     */
    public User getUser(String userId) {
        return ChatDatabase.getInstance(context).getUser(userId);
    }

    /**
     * On the executor, empties the conversations, messages, participants and users tables for
     * every user on the device; the in-memory maps of this client are left untouched.
     */
    public void clearDb() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase();
                db.execSQL("DELETE FROM conversations");
                db.execSQL("DELETE FROM messages");
                db.execSQL("DELETE FROM participants");
                db.execSQL("DELETE FROM users");
            }
        });
    }

    /**
     * The given JSONArray goes under "messageIds" as is. An empty array is not rejected here,
     * unlike in revokeMessages.
     */
    public void deleteMessages(String convId, JSONArray ids, StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent event = new SocketEvent(RequestType.DELETE_MESSAGES);
        RequestFields.addRequestFields(requestId, event, "requestId", "convId", convId);
        event.put("messageIds", ids);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * The event carries only the request id; the callback is typed for a list of ChatRequest.
     */
    public void getChatRequests(CallbackListener<List<ChatRequest>> callback) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, callback);
        SocketEvent event = new SocketEvent(RequestType.CHAT_REQUEST_LOAD);
        event.put("requestId", requestId);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Both blocking methods call MilatroRequests.blockUser. This one passes the conversation id
     * and a null user id; preventAddingToGroup passes a null conversation id and the user id.
     */
    public void blockUser(String convId, StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.blockUser(this, requestId, convId, null);
    }

    public void preventAddingToGroup(String userId, StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.blockUser(this, requestId, null, userId);
    }

    /**
     * Runs on the caller's thread. Updates file path, thumbnail and file URL of the stored message
     * that matches both message id and client id. When a change listener is set, it then reports
     * an UPDATE change carrying the message, even if no row matched.
     */
    public void updateAttachment(Message message) {
        ChatDatabase.getInstance(context).writeDb.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?",
                new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(), message.getClientId()});
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(change);
        }
    }

    /**
     * The parameter shadows the field, so this.userId is the client's own id and userId is the
     * other user's. The participants array is sent as [own id, other id], and the method fails
     * with -1 while the own id is null.
     */
    public void getConversationByUserId(String userId, CallbackListener<Conversation> listener) {
        if (this.userId == null) {
            listener.onError(new MilatroError(-1, "MilatroClient is not connected yet."));
            return;
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);

        JSONArray participants = new JSONArray();
        participants.put(this.userId);
        participants.put(userId);

        SocketEvent event = new SocketEvent(RequestType.CHAT_CONVERSATION_FOR_USERS);
        event.put("requestId", requestId);
        event.put("participants", participants);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * The callback is typed for an Integer; the event carries only the request id.
     */
    public void getTotalUnread(CallbackListener<Integer> callback) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, callback);
        SocketEvent event = new SocketEvent(RequestType.CHAT_UNREAD_CONVERSATION_COUNT);
        event.put("requestId", requestId);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Built on first use by getRequestQueue and kept for the life of the client.
     */
    private RequestQueue requestQueue;

    /**
     * synchronized, so two threads calling at the same moment cannot each build a queue.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.context);
        }
        return requestQueue;
    }

    /**
     * Server reply code r == 0 means success; any other value is passed to the callback as the
     * error code with the server's msg. A missing required field throws JSONException, which is
     * passed to the callback as error -1. Transport errors are passed as error -1 too.
     */
    public void getChatProfile(String key, final CallbackListener<ChatProfile> callback) {
        // The key is encoded with Uri.encode. The base URL is read from ServerConfig on every
        // call, so setMilatroXBaseUrl affects all later requests.
        String url = ServerConfig.getInstance().milatroXBaseUrl + "/v1/chatcustomer/getsettingandqueues?key=" + Uri.encode(key);
        // One Volley queue is shared by the REST calls of this client.
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int r;
                        try {
                            r = response.getInt("r");
                            if (r == 0) {
                                ChatProfile profile = new ChatProfile();
                                JSONObject setting = response.getJSONObject("chatProfile");
                                if (setting != null) {
                                    profile.id = setting.getString("id");
                                    profile.portal = setting.getString("portal");
                                    profile.projectId = setting.getInt("project_id");
                                    profile.language = setting.getString("language");
                                    profile.background = setting.getString("background");
                                    profile.autoCreateTicket = setting.getInt("auto_create_ticket") == 1;
                                    profile.popupAnswerUrl = setting.getString("popup_answer_url");
                                    // getString and getInt throw when their field is missing,
                                    // which ends in error -1. The opt calls default instead:
                                    // agent_max_serve to 0 and the three flags to false.
                                    profile.agentMaxServe = setting.optInt("agent_max_serve");
                                    profile.enabled = setting.optInt("enabled", 0) == 1;
                                    profile.businessHourId = setting.getString("business_hour_id");
                                    profile.hour = setting.getString("hour");
                                    profile.facebookAsLivechat = setting.optInt("facebook_as_livechat", 0) == 1;
                                    profile.zaloAsLivechat = setting.optInt("zalo_as_livechat", 0) == 1;
                                    profile.logoUrl = setting.getString("logo_url");
                                }
                                // getJSONArray throws when "queues" is absent, so such a reply
                                // becomes error -1 even with r equal to 0. An empty array leaves
                                // profile.queues unset.
                                JSONArray queues = response.getJSONArray("queues");
                                if (queues != null && queues.length() > 0) {
                                    List<Queue> queueList = new ArrayList<>();
                                    for (int i = 0; i < queues.length(); i++) {
                                        JSONObject queueJson = queues.getJSONObject(i);
                                        Queue queue = new Queue();
                                        queue.id = queueJson.getString("id");
                                        queue.name = queueJson.getString("name");
                                        queueList.add(queue);
                                    }
                                    profile.queues = queueList;
                                }
                                callback.onSuccess(profile);
                            } else {
                                String msg = response.getString("msg");
                                callback.onError(new MilatroError(r, msg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(new MilatroError(-1, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(new MilatroError(-1, error.toString()));
                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * Each call sends a fresh random UUID as userId, while name, email and key are URL-encoded.
     * When r is 0, the callback receives the access_token string.
     */
    public void getLiveChatToken(String key, String name, String email, final CallbackListener<String> callback) {
        String url = ServerConfig.getInstance().milatroXBaseUrl + "/v1/chatcustomer?" +
                "key=" + Uri.encode(key) +
                "&username=" + Uri.encode(name) +
                "&email=" + Uri.encode(email) +
                "&userId=" + UUID.randomUUID().toString();
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int r;
                        try {
                            r = response.getInt("r");
                            if (r == 0) {
                                String token = response.getString("access_token");
                                callback.onSuccess(token);
                            } else {
                                String msg = response.getString("msg");
                                callback.onError(new MilatroError(r, msg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(new MilatroError(-1, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(new MilatroError(-1, error.toString()));
                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * An agent takes a chat request offered to it; the callback gets the live-chat conversation.
     */
    public void acceptChatRequest(ChatRequest request, CallbackListener<Conversation> callback) {
        // The channel type is sent as the enum ordinal, its declaration position, so reordering
        // ChannelType changes the number sent. Accept passes true and stores a CallbackListener;
        // reject below passes false and stores a StatusListener.
        int requestId = SdkState.nextRequestId();
        callbacksByRequestId.put(requestId, callback);
        MilatroRequests.sendAgentResponse(this, requestId, request.convId, true, request.channelType.ordinal());
    }

    /**
     * An agent refuses a chat request, which the server then offers to another agent.
     */
    public void rejectChatRequest(ChatRequest request, StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.sendAgentResponse(this, requestId, request.convId, false, request.channelType.ordinal());
    }

    /**
     * Passes null custom data, so the event omits customData.
     */
    public void createLiveChat(final String name, final CallbackListener<Conversation> listener) {
        createLiveChat(name, null, listener);
    }

    /**
     * Sends a create-conversation event for a group that is not distinct and has an empty
     * participant array. The local id follows the device-id-plus-milliseconds pattern of
     * createConversation, but no Conversation is put into conversationsById here. customData is
     * added only when non-null.
     */
    public void createLiveChat(final String name, String customData, final CallbackListener<Conversation> listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        callbacksByRequestId.put(requestId, listener);
        String convId = deviceId + "-conversation-" + System.currentTimeMillis();
        SocketEvent event = new SocketEvent(RequestType.CHAT_CREATE_CONVERSATION);
        RequestFields.addRequestFields(requestId, event, "requestId", "localDbId", convId);
        event.put("distinct", false);
        event.put("isGroup", true);
        event.put("name", name);
        event.put("participants", new JSONArray());
        if (customData != null) {
            event.put("customData", customData);
        }
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Passes an empty note.
     */
    public void createLiveChatTicket(final String token, final String name, final String email, final String phone, final StatusListener callback) {
        createLiveChatTicket(token, name, email, "", phone, callback);
    }

    /**
     * Sends an HTTP GET with key, name, email, a fresh random userId, note and phone in the query;
     * every value except userId is URL-encoded. callback may be null. If r is missing, the
     * JSONException is only printed and no callback is made. A non-zero r passes msg, or "" when
     * msg is absent.
     */
    public void createLiveChatTicket(final String token, final String name, final String email, String note, String phone, final StatusListener callback) {
        String url = ServerConfig.getInstance().milatroXBaseUrl + "/v1/chatcustomer/generateticket?" +
                "key=" + Uri.encode(token) +
                "&username=" + Uri.encode(name) +
                "&email=" + Uri.encode(email) +
                "&userId=" + UUID.randomUUID().toString() +
                "&note=" + Uri.encode(note) +
                "&phone=" + Uri.encode(phone);
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int r;
                        try {
                            r = response.getInt("r");
                            if (r == 0) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    String msg = response.optString("msg", "");
                                    callback.onError(new MilatroError(r, msg));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError(new MilatroError(-1, error.toString()));
                        }
                    }
                });
        queue.add(jsonRequest);
    }

    public void updateUser(final String name, final String email, final String avatarUrl, final StatusListener listener) {
        updateUser(name, email, avatarUrl, null, listener);
    }

    /**
     * Only non-null fields are put into the request. The listener is wrapped: on success, the
     * local user row for the current userId is created or updated with the new name and avatar,
     * and then the caller's listener is told. Email and phone are sent but not stored locally. On
     * error, the base StatusListener.onError runs before the caller's listener.
     */
    public void updateUser(final String name, final String email, final String avatarUrl, String phone, final StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }

        StatusListener sl = new StatusListener() {
            @Override
            public void onSuccess() {
                ChatDatabase db = ChatDatabase.getInstance(context);
                User user = db.getUser(userId);
                // With no local record, a new User holding only the given fields is inserted;
                // otherwise only the non-null fields overwrite the stored ones.
                if (user == null) {
                    user = new User(userId);
                    if (name != null) {
                        user.setName(name);
                    }
                    if (avatarUrl != null) {
                        user.setAvatarUrl(avatarUrl);
                    }
                    db.insertUser(user);
                } else {
                    if (name != null) {
                        user.setName(name);
                    }
                    if (avatarUrl != null) {
                        user.setAvatarUrl(avatarUrl);
                    }
                    db.updateUser(user);
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(MilatroError error) {
                super.onError(error);
                if (listener != null) {
                    listener.onError(error);
                }
            }
        };
        SdkState.statusListeners.put(requestId, sl);
        SocketEvent event = new SocketEvent(RequestType.CHAT_USER_UPDATE_INFO);
        event.put("requestId", requestId);
        if (name != null) {
            event.put("display_name", name);
        }
        if (email != null) {
            event.put("email", email);
        }
        if (avatarUrl != null) {
            event.put("avatar_url", avatarUrl);
        }
        if (phone != null) {
            event.put("phone", phone);
        }
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Null or empty message ids are rejected with error -1 before a request id is reserved. isAll
     * is sent as 1, and false as 0.
     */
    public void revokeMessages(final String convId, final JSONArray messageIds, final boolean isAll, final StatusListener listener) {
        if (messageIds == null || messageIds.length() == 0) {
            ErrorNotifier.notifyError(-1, "No message id found.", listener);
            return;
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        if (isAll) {
            MilatroRequests.revokeMessages(this, requestId, convId, messageIds, 1);
        } else {
            MilatroRequests.revokeMessages(this, requestId, convId, messageIds, 0);
        }
    }

    /**
     * Sends the conversation id with a fresh request id; like the other socket requests it is
     * dropped when no channel exists.
     */
    public void joinOaConversation(String convId, StatusListener listener) {
        int requestId;
        synchronized (SdkState.counterLock) {
            requestId = ++SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent event = new SocketEvent(RequestType.CHAT_JOIN_OA_CONVERSATION);
        RequestFields.addRequestFields(requestId, event, "requestId", "convId", convId);
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Replaces the whole server list. connect uses only its first entry, and falls back to a
     * built-in default when the list was set empty.
     */
    public void setHost(List<SocketAddress> socketAddresses) {
        if (!ServerRegistry.addresses.isEmpty()) {
            ServerRegistry.addresses.clear();
        }
        ServerRegistry.addresses.addAll(socketAddresses);
    }

    /**
     * Stored on the shared ServerConfig instance; no method in this class reads apiUrl.
     */
    public void setBaseAPIUrl(String baseUrl) {
        ServerConfig.getInstance().apiUrl = baseUrl;
    }

    /**
     * Read by getChatProfile, getLiveChatToken and createLiveChatTicket each time they build a
     * URL, so requests started before this call keep the old base.
     */
    public void setMilatroXBaseUrl(String baseUrl) {
        ServerConfig.getInstance().milatroXBaseUrl = baseUrl;
    }
}
