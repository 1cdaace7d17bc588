/*
 * Tests the SDK's HTTP error callback through a NetFixture. One test sends a real request that the
 * server rejects with 401, then counts the fixture's unauthorized notifications. The other feeds
 * onApiError hand-built responses and watches a proxied task fetcher and the host error callback.
 * Both use await because the callback may deliver on another thread.
 */
package evlaria.connection.http;

import static evlaria.NetFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.content.polling.TaskFetcher;
import evlaria.models.ResponseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's error callback: a 401 ends the session, a task state the server refuses refetches the tasks. */
@RunWith(RobolectricTestRunner.class)
public class HttpErrorCallbackTest {
    private NetFixture net;

    @Before
    public void setUp() throws Exception {
        net = new NetFixture(null);
    }

    @After
    public void tearDown() {
        net.close();
    }

    @Test
    public void unauthorizedRequestEndsTheSession() {
        WrappedResponse response = net.http.sendAPIGetRequest("/user", 0L);

        assertEquals(401, response.getStatusCode());
        // Waiting for the first count and then asserting exactly one checks that one rejected
        // request gives one notification.
        await(() -> net.http401Count.get() > 0);
        assertEquals(1, net.http401Count.get());
    }

    @Test
    public void refusedTaskStartRefetchesTheTasksAndTellsTheHost() {
        AtomicInteger refetches = new AtomicInteger();
        // A dynamic proxy implements TaskFetcher. It counts only calls to getOpenTasksSplayed and
        // returns null for every method, so no real fetch takes place.
        net.httpErrorCallback.setTaskFetcher((TaskFetcher) Proxy.newProxyInstance(TaskFetcher.class.getClassLoader(),
                new Class[]{TaskFetcher.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getOpenTasksSplayed")) refetches.incrementAndGet();
                    return null;
                }));
        AtomicReference<ResponseData> told = new AtomicReference<>();
        net.httpErrorCallback.setErrorCallback(told::set);

        // Both responses are 400s and differ only in rc. Per the assertions below, only the rc 5
        // response for task 7 triggers a refetch.
        WrappedResponse refused = new WrappedResponse(400, "{\"success\":false,\"rc\":5}");
        net.httpErrorCallback.onApiError(new ResponseData(refused, "/tasks/7/start", 7L));
        WrappedResponse tooFar = new WrappedResponse(400, "{\"success\":false,\"rc\":2}");
        net.httpErrorCallback.onApiError(new ResponseData(tooFar, "/tasks/8/start", 8L));
        // The assertion on task id 8 requires that the last value handed to the host callback came
        // from the second response.
        await(() -> told.get() != null);

        assertEquals("only the mismatched state refetches", 1, refetches.get());
        assertNotNull(told.get());
        assertEquals(8L, told.get().getTaskId());
    }
}
