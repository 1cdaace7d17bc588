package evlaria.connection.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.Nullable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.connection.realtime.api.RealTimeEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallbackSdk;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.connection.realtime.connection.SocketConnectionManager;
import evlaria.shift.ShiftEventsListener;
import java.lang.reflect.Proxy;
import evlaria.connection.realtime.connection.WebSocketClient;
import evlaria.models.configuration.Configuration;
import evlaria.models.ConfigurationJsonTest;
import evlaria.server.RealtimeServer;

/** The realtime socket connects (socket.io over nv-websocket) and its dispatcher hands task and shift events on. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTaskEventTest {
    private RealtimeServer server;
    private SocketConnectionManager manager;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private volatile boolean connected;
    private RealTimeEventDispatcher dispatcher;

    /** Records each call of the callback interface as {method name, first argument}. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            events.add(new Object[]{method.getName(), args == null ? null : args[0]});
            return null;
        });
    }

    @Before
    public void setUp() throws Exception {
        server = RealtimeServer.start();
        dispatcher = new RealTimeEventDispatcher(recorder(RealTimeEventCallback.class),
                recorder(RealTimeEventCallbackSdk.class), recorder(ShiftEventsListener.class));
        Configuration configuration = new Configuration(new JSONObject(ConfigurationJsonTest.CONFIG_JSON), ConfigurationJsonTest.APP);
        WebSocketClient client = new WebSocketClient() {
            @Override public boolean isConnectionAllowed() { return true; }
            @Override public boolean isLocalUrl() { return true; }
            @Override public void onConnect() { connected = true; }
            @Override public void onDisconnect() { connected = false; }
            @Override public void onReconnect() { }
            @Override public void onError(@Nullable Exception e) { }
            @Override public void onNetworkEvent() { }
            @Override public void onEvent(String event, Object... arguments) {
                dispatcher.onEvent(event, arguments.length > 0 ? (JSONObject) arguments[0] : null);
            }
            @Override public void onKeepAlive() { }
        };
        manager = new SocketConnectionManager(client, () -> configuration,
                RealTimeAPI.EVENTS, null, Collections.emptyMap());
        manager.setUrl(server.url());
    }

    @After
    public void tearDown() throws Exception {
        manager.disconnect();
        server.close();
    }

    @Test
    public void receivesATaskEvent() throws Exception {
        manager.connect();
        assertTrue("socket connected", server.awaitClient(10, TimeUnit.SECONDS));

        server.emit(RealTimeAPI.EVENT_NEW_TASK, "{\"id\":42,\"title\":\"Deliver\"}");
        server.emit(RealTimeAPI.EVENT_SHIFT_ENDED, "{\"shift_id\":7,\"device_id\":\"tablet\"}");

        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertEquals("onNewTask", event[0]);
        assertEquals(42, ((JSONObject) event[1]).getInt("id"));
        Object[] shiftEnded = events.poll(10, TimeUnit.SECONDS);
        assertEquals("onShiftEndedFromRemote", shiftEnded[0]);
        assertEquals(7L, shiftEnded[1]);
        assertTrue(manager.isConnected());
        assertEquals("websocket", manager.getTransport());
    }
}
