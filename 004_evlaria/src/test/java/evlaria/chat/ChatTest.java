/*
 * Builds the chat stack end to end before each test. A NetFixture gets a configuration with in-app
 * messaging on and one team, and its chat server is seeded with a dispatcher user, a task
 * conversation and one message. A RealtimeServer and a connected BringgRealTimeConnection come
 * next, then a ChatProvider whose ChatDataStore is awaited. Collaborators the chat does not
 * exercise come from NetFixture.stub, which takes fixed return values keyed by method name. Tests
 * read the store's LiveData through awaitValue and compare it with what the chat server recorded.
 * setUp creates the connection, logs in, connects, waits for the socket client, and only then
 * builds the provider.
 */
package evlaria.chat;

import static evlaria.NetFixture.await;
import static evlaria.NetFixture.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.NetFixture;
import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.interfaces.ChatDataStore;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.LocalChatMessagePayload;
import evlaria.connection.realtime.BringgRealTimeConnection;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallbackSdk;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.content.polling.PollingUserStateProvider;
import evlaria.connection.http.api.TaskInventoryApi;
import evlaria.content.RunDataProvider;
import evlaria.content.breaks.BreakMemoryStorage;
import evlaria.content.inventory.InventoryUpdateExecutor;
import evlaria.content.inventory.SdkInventoryMemoryStorage;
import evlaria.content.tasks.TaskMemoryUpdater;
import evlaria.controllers.TaskActionsProvider;
import evlaria.location.activityDetection.UserProvider;
import evlaria.providers.ConfigProvider;
import evlaria.storage.db.BreaksPersistentStorage;
import evlaria.tasks.TaskMemoryStorage;
import evlaria.providers.TaskProvider;
import evlaria.server.RealtimeServer;
import evlaria.shift.ShiftEventsListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The chat as the SDK starts it (ChatProvider, after login, with in-app messaging on), against
 * the chat api and realtime stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The dispatcher's user id on the chat server, and the author of the seeded message.
     */
    private static final long DISPATCHER = 77;
    private static final long TEAM = 5;
    /**
     * Used both as the conversation's task and as the only id the stubbed TaskProvider returns.
     */
    private static final long TASK = 42;

    private NetFixture net;
    private RealtimeServer realtime;
    private BringgRealTimeConnection connection;
    private ChatDataStore chat;
    /**
     * The id the chat server assigns when the conversation is seeded, used to open and compare it.
     */
    private long taskConversation;

    /** The value the live data holds once it satisfies the condition (it is observed on the main thread). */
    private static <T> T awaitValue(LiveData<T> liveData, java.util.function.Predicate<T> condition) {
        // Holds the most recent value the observer received.
        AtomicReference<T> latest = new AtomicReference<>();
        androidx.lifecycle.Observer<T> observer = latest::set;
        liveData.observeForever(observer);
        // Waits for a non-null value that satisfies the condition. The observer is then removed,
        // so later emissions cannot change what is returned.
        await(() -> latest.get() != null && condition.test(latest.get()));
        liveData.removeObserver(observer);
        // If the wait ends without a match, these asserts report the last value seen.
        assertNotNull("no value in time", latest.get());
        assertTrue("unexpected value " + latest.get(), condition.test(latest.get()));
        return latest.get();
    }

    @Before
    public void setUp() throws Exception {
        JsonObject team = new JsonObject();
        team.addProperty("id", TEAM);
        JsonArray teams = new JsonArray();
        teams.add(team);
        JsonObject configuration = new JsonObject();
        configuration.addProperty("enable_in_app_messaging", true);
        configuration.add("teams", teams);
        net = new NetFixture(configuration);
        net.server.chat.addUser(DISPATCHER, "Dispatch");
        // A conversation between the driver and the dispatcher, tied to TASK.
        taskConversation = net.server.chat.addConversation("task 42", TASK, net.driver.id, DISPATCHER);
        // Seeds one message, which the tests expect first in every message list.
        net.server.chat.addMessage(taskConversation, DISPATCHER, "pick up at the back door");

        realtime = RealtimeServer.start();
        // The callbacks get empty return maps, since none of them is exercised here.
        RealTimeEventDispatcher dispatcher = new RealTimeEventDispatcher(stub(RealTimeEventCallback.class, Collections.emptyMap()),
                stub(RealTimeEventCallbackSdk.class, Collections.emptyMap()), stub(ShiftEventsListener.class, Collections.emptyMap()));
        connection = net.realtime(realtime, dispatcher, stub(RealTimeConnectionEventCallback.class, Collections.emptyMap()));
        net.login();
        connection.connect();
        // setUp fails unless the socket client connects within 10 seconds.
        assertTrue(realtime.awaitClient(10, TimeUnit.SECONDS));

        TaskProvider tasks = stub(TaskProvider.class, Collections.singletonMap("getTaskIds", Collections.singleton(TASK)));
        // The user state reads as authenticated, on shift and subscribed.
        PollingUserStateProvider userState = stub(PollingUserStateProvider.class,
                Map.of("isAuthenticated", true, "isOnShift", true, "isSubscribed", true));
        ChatProvider provider = new ChatProvider(net.context, tasks, userState, taskMemoryUpdater(tasks),
                net.configChangeNotifier, connection, net.supervisor, net.http, net.executors);
        // Init takes a database password, and afterwards the provider's live data yields the
        // store.
        provider.init("chat-db-pass");
        // The predicate accepts any value, so this just waits for the first non-null store.
        chat = awaitValue(provider.getGetChatLiveData(), store -> true);
    }

    /** The SDK's task memory updater (the chat follows its task removals), over tasks held elsewhere. */
    private TaskMemoryUpdater taskMemoryUpdater(TaskProvider tasks) {
        // Real providers and executors are built over the stubbed tasks, with stubs for the
        // storages the chat does not use.
        ConfigProvider config = net.configurationProvider;
        return new TaskMemoryUpdater(config, tasks, stub(BreakMemoryStorage.class, Collections.emptyMap()),
                new TaskActionsProvider(config, tasks), stub(UserProvider.class, Collections.emptyMap()),
                stub(TaskMemoryStorage.class, Collections.emptyMap()), net.dbStorage,
                stub(BreaksPersistentStorage.class, Collections.emptyMap()),
                new RunDataProvider(config, net.dbStorage, net.api, net.executors),
                new InventoryUpdateExecutor(new SdkInventoryMemoryStorage(tasks), tasks,
                        stub(TaskInventoryApi.class, Collections.emptyMap()), net.api, net.dbStorage,
                        net.executors), net.executors);
    }

    @After
    public void tearDown() throws Exception {
        // The socket is disconnected before its server closes, and the fixture is closed last.
        connection.disconnect();
        realtime.close();
        net.close();
    }

    private List<String> texts(List<ChatMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : messages) texts.add(message.getPayload().getText());
        return texts;
    }

    @Test
    public void conversationListHasTheTaskAndTeamConversations() {
        // Two conversations are expected: the seeded task conversation and one more.
        List<ChatConversation> conversations = awaitValue(chat.conversations(), list -> list.size() == 2);

        // The list order is not relied on, so the task conversation is picked by
        // isTaskConversation.
        ChatConversation task = conversations.get(0).isTaskConversation() ? conversations.get(0) : conversations.get(1);
        assertEquals(taskConversation, task.getId());
        assertEquals(Long.valueOf(TASK), task.getTaskId());
        assertEquals("pick up at the back door", task.getLastMessage().getPayload().getText());
        // Looks the conversation up by task id and expects the same seeded one.
        assertEquals(taskConversation, awaitValue(chat.taskConversation(TASK), r -> r.conversation != null).conversation.getId());
    }

    @Test
    public void openingAConversationLoadsItsMessagesAndMarksThemRead() {
        // The conversation list is loaded first, before a conversation's messages are opened.
        awaitValue(chat.conversations(), list -> list.size() == 2);

        List<ChatMessage> messages = awaitValue(chat.messages(taskConversation), list -> !list.isEmpty());

        assertEquals(Collections.singletonList("pick up at the back door"), texts(messages));
        assertEquals("Dispatch", messages.get(0).getAuthor().getName());
        // Marking as read happens asynchronously, so this polls the server until it records a
        // read.
        await(() -> net.server.chat.lastRead(taskConversation) != null);
        assertNotNull("read reported to the server", net.server.chat.lastRead(taskConversation));
    }

    @Test
    public void sentMessageIsStoredSentAndSynced() {
        awaitValue(chat.conversations(), list -> list.size() == 2);
        // The LiveData is obtained before sending so the send's state changes can be observed.
        LiveData<List<ChatMessage>> messages = chat.messages(taskConversation);

        // sendMessage returns the local message at once, and its id is used to find it in later
        // lists.
        ChatMessage sent = chat.sendMessage(taskConversation, new LocalChatMessagePayload("on my way", null));

        // Waits until that message reaches SYNCED_TO_SERVER, not just until it appears.
        List<ChatMessage> shown = awaitValue(messages, list -> list.stream()
                .anyMatch(m -> m.getId().equals(sent.getId()) && m.getState() == ChatMessageState.SYNCED_TO_SERVER));
        assertEquals(List.of("pick up at the back door", "on my way"), texts(shown));
        // The server holds the same two texts in the same order.
        assertEquals(List.of("pick up at the back door", "on my way"), net.server.chat.texts(taskConversation));
    }

    @Test
    public void messageFromTheSocketReachesTheOpenConversation() throws Exception {
        awaitValue(chat.conversations(), list -> list.size() == 2);
        LiveData<List<ChatMessage>> messages = chat.messages(taskConversation);
        // The initial load must finish first, so the socket message is appended to a loaded list.
        awaitValue(messages, list -> list.size() == 1);

        // addMessage's return value is what gets emitted as the socket event.
        realtime.emit(RealTimeAPI.EVENT_NAME_CONVERSATION_MESSAGE_CREATED,
                net.server.chat.addMessage(taskConversation, DISPATCHER, "gate code 1234"));

        assertEquals(List.of("pick up at the back door", "gate code 1234"), texts(awaitValue(messages, list -> list.size() == 2)));
    }

    @Test
    public void messageNotSentIsKeptAndSentWithTheNextOne() {
        awaitValue(chat.conversations(), list -> list.size() == 2);
        LiveData<List<ChatMessage>> messages = chat.messages(taskConversation);
        // The chat server now refuses incoming messages, so the next send fails.
        net.server.chat.refuseMessages(true);

        ChatMessage failed = chat.sendMessage(taskConversation, new LocalChatMessagePayload("running late", null));
        // The failed message stays in the list, marked FAILED_SENDING.
        awaitValue(messages, list -> list.stream()
                .anyMatch(m -> m.getId().equals(failed.getId()) && m.getState() == ChatMessageState.FAILED_SENDING));
        // Nothing new reached the server.
        assertEquals(List.of("pick up at the back door"), net.server.chat.texts(taskConversation));

        net.server.chat.refuseMessages(false);
        chat.sendMessage(taskConversation, new LocalChatMessagePayload("here now", null));

        await(() -> net.server.chat.texts(taskConversation).size() == 3);
        // The new message reaches the server before the kept one, so the retry follows the next
        // send.
        assertEquals(List.of("pick up at the back door", "here now", "running late"), net.server.chat.texts(taskConversation));
    }
}
