/*
 * Connects a BringgRealTimeConnection from NetFixture to a local realtime server. The dispatcher's
 * three callback interfaces and the connection-event callback are all recording proxies.
 * Dispatched events land in one blocking queue as {method name, first argument}, and connection
 * events land in a list of method names. Tests can therefore wait on the queue with a timeout or
 * inspect the list. setUp logs in; each test then calls connect and waits for a socket client and
 * for isSubscribed before emitting events.
 */
package evlaria.connection.realtime;

import static evlaria.NetFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evlaria.NetFixture;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallbackSdk;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.models.LocationReportData;
import evlaria.server.RealtimeServer;
import evlaria.shift.ShiftEventsListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The SDK's realtime connection to the socket.io stand-in: it connects for the logged-in driver
 * on shift, subscribes, hands the server's events on and sends the driver's location.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeConnectionTest {
    private NetFixture net;
    private RealtimeServer realtime;
    private BringgRealTimeConnection connection;
    /**
     * All three dispatcher callbacks share this one queue, so a test sees events in delivery order
     * whichever interface received them.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write because the connection's callback appends from other threads while the test
     * thread reads.
     */
    private final List<String> connectionEvents = new CopyOnWriteArrayList<>();

    /** Records each call of the callback interface as {method name, first argument}. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type, Consumer<Object[]> sink) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // Methods declared by Object, such as toString or hashCode, are invoked on the test
            // instance and never recorded. A call with no arguments is recorded with null.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            sink.accept(new Object[]{method.getName(), args == null ? null : args[0]});
            return null;
        });
    }

    @Before
    public void setUp() throws Exception {
        net = new NetFixture(null);
        realtime = RealtimeServer.start();
        RealTimeEventDispatcher dispatcher = new RealTimeEventDispatcher(recorder(RealTimeEventCallback.class, events::add),
                recorder(RealTimeEventCallbackSdk.class, events::add), recorder(ShiftEventsListener.class, events::add));
        connection = net.realtime(realtime, dispatcher,
                recorder(RealTimeConnectionEventCallback.class, call -> connectionEvents.add((String) call[0])));
        // setUp only creates the connection and logs in; each test calls connect itself.
        net.login();
    }

    @After
    public void tearDown() throws Exception {
        connection.disconnect();
        realtime.close();
        net.close();
    }

    @Test
    public void subscribesAndReceivesATaskEvent() throws Exception {
        connection.connect();
        // awaitClient shows only that the socket reached the server; the subscription is confirmed
        // separately through isSubscribed.
        assertTrue("socket connected", realtime.awaitClient(10, TimeUnit.SECONDS));
        await(connection::isSubscribed);

        assertTrue(connection.isSubscribed());
        RealtimeServer.Client client = realtime.clients().get(0);
        // The socket handshake carries the session token as "Token token=" followed by the token,
        // read back from the server-side client's headers.
        assertEquals("Token token=" + net.supervisor.getAuthenticationToken(), client.headers.get("authorization"));
        assertTrue(connectionEvents.toString(), connectionEvents.contains("onRealTimeSubscribed"));
        // The shift fetch follows subscription asynchronously, so the test waits for the GET
        // before asserting on it.
        await(() -> net.server.received().stream().anyMatch(r -> r.toString().equals("GET /api/shift")));
        assertTrue("the shift is synced once subscribed",
                net.server.received().stream().anyMatch(r -> r.toString().equals("GET /api/shift")));

        realtime.emit(RealTimeAPI.EVENT_NEW_TASK, "{\"id\":42,\"title\":\"Deliver\"}");
        // Waits up to 10 seconds for the dispatcher to pass the new-task event to a callback; its
        // payload arrives as a JSONObject.
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertEquals("onNewTask", event[0]);
        assertEquals(42, ((JSONObject) event[1]).getInt("id"));
        assertTrue(connection.getLastEventTime() > 0);
        realtime.emit(RealTimeAPI.EVENT_SHIFT_ENDED, "{\"shift_id\":7,\"device_id\":\"tablet\"}");
        Object[] shiftEnded = events.poll(10, TimeUnit.SECONDS);
        assertEquals("onShiftEndedFromRemote", shiftEnded[0]);
        // The shift-ended callback gets the shift_id from the payload as a long, 7L.
        assertEquals(7L, shiftEnded[1]);

        // The location goes out over the socket. The test waits for a message naming the location
        // broadcast, then checks that such a message holds the text 32.1.
        connection.reportLocation(new LocationReportData.Builder().setLat(32.1).setLng(34.8).build());
        await(() -> realtime.received().stream().anyMatch(m -> m.contains(RealTimeAPI.BROADCAST_LOCATION_UPDATE)));
        assertTrue(realtime.received().toString(), realtime.received().stream()
                .anyMatch(m -> m.contains(RealTimeAPI.BROADCAST_LOCATION_UPDATE) && m.contains("32.1")));
    }

    @Test
    public void aListenerThatHandlesAnEventKeepsItFromTheDispatcher() throws Exception {
        List<String> chatEvents = new CopyOnWriteArrayList<>();
        // The lambda returns the result of List.add, which is true. After the listener sees the
        // event, the test expects the dispatcher queue to stay empty.
        connection.registerEventListener((event, data) -> chatEvents.add(event));
        connection.connect();
        assertTrue(realtime.awaitClient(10, TimeUnit.SECONDS));
        await(connection::isSubscribed);

        realtime.emit(RealTimeAPI.EVENT_NAME_CONVERSATION_CREATED, "{\"id\":1}");
        await(() -> !chatEvents.isEmpty());
        assertEquals(RealTimeAPI.EVENT_NAME_CONVERSATION_CREATED, chatEvents.get(0));
        assertTrue(events.isEmpty());
    }

    @Test
    public void connectsOnlyOnShiftAndLeavesOnLogout() throws Exception {
        // With the fixture's onShift flag false, connect must open no socket within one second.
        net.onShift = false;
        connection.connect();
        assertFalse("no connection off shift", realtime.awaitClient(1, TimeUnit.SECONDS));

        net.onShift = true;
        connection.connect();
        assertTrue(realtime.awaitClient(10, TimeUnit.SECONDS));
        await(connection::isSubscribed);

        // Logging out through the supervisor must close the socket. The server's client list
        // empties, both flags drop to false and the disconnect callback fires.
        net.supervisor.logout(net.api);
        await(() -> realtime.clients().isEmpty());
        assertFalse(connection.isConnected());
        assertFalse(connection.isSubscribed());
        assertTrue(connectionEvents.contains("onRealTimeDisconnected"));
    }
}
