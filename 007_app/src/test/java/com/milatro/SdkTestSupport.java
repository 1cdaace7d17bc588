/*
 * Base class for Robolectric tests that talk to a real signaling server on loopback. Before each
 * test it starts the server with the SDK's request codes, resets static state shared between tests
 * and registers a fake front camera. Tests then call connect, which builds a MilatroClient through
 * newClient, optionally hands it to the call widget, connects it with a server token and blocks
 * until its Events listener reports the connection. Events turns every listener callback into a
 * text line, plus an optional object, on blocking queues. poll drives the main looper while a test
 * waits on those queues. After each test, every client made through newClient is disconnected
 * before the server is closed.
 */
package com.milatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import app.dispatch.SocketConnection;
import app.socket.RequestType;
import app.state.PreferenceStore;
import app.state.ServerRegistry;
import chat.storage.ChatDatabase;

import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.widget.Constant;
import com.milatro.widget.MilatroListener;
import com.milatro.widget.MilatroWidget;
import com.milatro.widget.RejectCallService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import milatro.signaling.SignalingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Starts the signaling stand-in on loopback for each test and connects clients to it, as the host
 * app would; the platform's hostname verifier and the stand-in's certificate authority stand in
 * for a device's.
 */
public abstract class SdkTestSupport {
    /**
     * Replaced in every startServer, so each test gets a fresh server.
     */
    protected SignalingServer server;
    /**
     * The loopback port the server chose when it started; newClient points every client at
     * localhost on this port.
     */
    protected int port;
    /**
     * Every client built by newClient, whether or not it connected, so stopServer can disconnect
     * them all.
     */
    private final java.util.List<MilatroClient> clients = new java.util.ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Maps each RequestType constant's name to its short code, covering every constant, so the
        // server uses the same codes as the client.
        Map<String, Short> codes = new HashMap<>();
        for (RequestType type : RequestType.values()) {
            codes.put(type.name(), type.value);
        }
        server = new SignalingServer(codes, "test-api-key", "test-secret");
        port = server.start();
        SignalingServer.trustCertificate();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        // JUnit makes a new instance per test, but these static fields live on in the JVM; nulling
        // them keeps an earlier test's socket factory, database or preferences out of this one.
        SocketConnection.sslSocketFactory = null;
        ChatDatabase.instance = null;
        PreferenceStore.instance = null;
        // Runs on each startServer, so the camera is registered before any test body runs.
        addCamera();
    }

    /** The host's camera, as a phone has: a front camera of 1280x720 at 15 to 30 fps. */
    static void addCamera() {
        // Robolectric builds the characteristics object, and its shadow fills in the values a
        // camera would report.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = shadowOf(camera);
        characteristics.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        characteristics.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        characteristics.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registers the camera under id "0" with Robolectric's CameraManager shadow, so the SDK
        // finds it when it lists cameras.
        shadowOf(cameras).addCamera("0", camera);
    }

    @After
    public void stopServer() throws Exception {
        // Clients are disconnected before the server closes, so each one ends its own session
        // instead of seeing the socket drop.
        for (MilatroClient client : clients) {
            client.disconnect();
        }
        server.close();
    }

    /** A client of the given user, connected; its listener has seen onConnectionConnected. */
    protected Events connect(String userId) {
        // Connects without the widget; see the overload below.
        return connect(userId, false);
    }

    /** With widget, the app gives the client and its listener to the call widget. */
    protected Events connect(String userId, boolean widget) {
        Events events = new Events();
        MilatroClient client = newClient(events);
        if (widget) {
            // Set before connect, so the widget has the client and listener in place when the
            // first event arrives.
            MilatroWidget.getInstance(RuntimeEnvironment.getApplication()).setClient(client, events);
        }
        // The listener was registered in newClient, before this call, so the connected event
        // cannot be missed.
        client.connect(server.token(userId, 3600));
        // The prefix also matches "connected widget", so whichever connected line comes first ends
        // the wait; any lines before it are discarded.
        events.await("connected");
        // Set only after the connection is confirmed; until then events.client is null.
        events.client = client;
        return events;
    }

    protected MilatroClient newClient(Events events) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // One host entry, localhost on the server's port; the third argument repeats the host
        // name.
        client.setHost(Collections.singletonList(new SocketAddress("localhost", port, "localhost")));
        client.setConnectionListener(events);
        clients.add(client);
        return client;
    }

    /** The user taps Reject on the incoming call notification: its intent starts the service. */
    public static void tapReject() {
        // Needs an incoming-call notification with at least one action already posted; otherwise
        // getNotification or actions[0] fails with an exception.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(notifications).getNotification(Constant.INCOMING_CALL_NOTIFICATION_ID).actions[0].actionIntent).getSavedIntent();
        // Builds the service through Robolectric and calls onHandleIntent directly on the test
        // thread, so the reject has been handled by the time tapReject returns.
        Robolectric.buildIntentService(RejectCallService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Runs the main looper (where Volley delivers) while waiting on another thread's result. */
    public static <T> T poll(LinkedBlockingQueue<T> queue) {
        // Counted in polls: Robolectric's clock does not run on its own.
        for (int i = 0; i < 500; i++) {
            // Idling first runs whatever is queued on the main looper, so callbacks posted there
            // can fill the queue during this iteration.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Waits up to 20 ms of real time; over 500 iterations that is roughly 10 seconds
                // before the timeout.
                T item = queue.poll(20, TimeUnit.MILLISECONDS);
                if (item != null) {
                    return item;
                }
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Records what a client's listeners are told, as lines of text, and the objects given. */
    public static class Events implements MilatroConnectionListener, MilatroListener {
        /**
         * Set by connect once the client is connected.
         */
        public MilatroClient client;
        /**
         * One line per callback, in arrival order; await removes lines as it reads them.
         */
        public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Holds only the non-null objects passed to add; next removes them as it reads them.
         */
        public final LinkedBlockingQueue<Object> objects = new LinkedBlockingQueue<>();

        public void add(String line, Object object) {
            // The object is queued before the line, so once a test has seen a line, that line's
            // object is already available to next.
            if (object != null) {
                objects.add(object);
            }
            lines.add(line);
        }

        /** Waits for a line starting with prefix, skipping others; returns it. */
        public String await(String prefix) {
            while (true) {
                // Each line that does not match is taken off the queue for good, so an await for
                // an earlier event must come before an await for a later one.
                String line = poll(lines);
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T next(Class<T> type) {
            while (true) {
                // Objects of other types are discarded, not put back.
                Object o = poll(objects);
                if (type.isInstance(o)) {
                    return (T) o;
                }
            }
        }

        /**
         * Gives a line "name ok" or "name error code message", so a test can await the outcome of
         * one named request.
         */
        public StatusListener status(final String name) {
            return new StatusListener() {
                @Override
                public void onSuccess() {
                    add(name + " ok", null);
                }

                @Override
                public void onError(MilatroError error) {
                    add(name + " error " + error.getCode() + " " + error.getMessage(), null);
                }
            };
        }

        /**
         * Like status, but a successful result's data is also queued as an object, for next to
         * return.
         */
        public <T> CallbackListener<T> callback(final String name) {
            return new CallbackListener<T>() {
                @Override
                public void onSuccess(T data) {
                    add(name + " ok", data);
                }

                @Override
                public void onError(MilatroError error) {
                    add(name + " error " + error.getCode() + " " + error.getMessage(), null);
                }
            };
        }

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            // Client-level connections give "connected true" or "connected false"; widget-level
            // ones give "connected widget".
            add("connected " + isReconnecting, null);
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            add("disconnected " + isReconnecting, null);
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            // The widget's error and new-token callbacks below produce the same text, so a line
            // alone does not show which listener sent it.
            add("error " + error.getCode() + " " + error.getMessage(), null);
        }

        @Override
        public void onRequestNewToken(MilatroClient client) {
            add("new token", null);
        }

        @Override
        public void onConnectionConnected() {
            add("connected widget", null);
        }

        @Override
        public void onConnectionDisconnected() {
            add("disconnected widget", null);
        }

        @Override
        public void onConnectionError(MilatroError error) {
            add("error " + error.getCode() + " " + error.getMessage(), null);
        }

        @Override
        public void onRequestNewToken() {
            add("new token", null);
        }

        @Override
        public void onCallStateChange(MilatroCall call, MilatroCall.SignalingState state) {
            add("call state " + state, null);
        }

        @Override
        public void onCallStateChange2(MilatroCall2 call, MilatroCall2.SignalingState state) {
            add("call2 state " + state, null);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            // The incoming call is queued as an object, so a test can take it with
            // next(MilatroCall.class).
            add("incoming " + call.getFrom(), call);
        }

        @Override
        public void onIncomingCall2(MilatroCall2 call) {
            add("incoming2 " + call.getFrom(), call);
        }

        @Override
        public void onCustomMessage(String from, JSONObject data) {
            add("custom " + from + " " + data, null);
        }

        @Override
        public void onTopicMessage(String from, JSONObject data) {
            add("topic " + from + " " + data, null);
        }
    }

}
