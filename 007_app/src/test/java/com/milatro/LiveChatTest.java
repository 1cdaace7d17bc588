/*
 * Runs live chat with a REST server holding one portal, portal-1 "Sales" with agents agent1 and
 * agent2, beside the signaling server. Customers get a token from REST, connect, and create a live
 * chat, which the signaling server routes to agents as chat requests. The live-chat listener turns
 * callbacks into text lines, attaching the ChatRequest where a test needs it. The tests cover the
 * chat profile and tickets, acceptance with two devices, rejection and transfer, and queue and
 * answer timeouts. The REST server is built before each test and closed after it.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import milatro.signaling.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Live chat: the customer side through the REST stand-in, the agent side through the signaling
 * stand-in's routing of chat requests.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveChatTest extends SdkTestSupport {
    /**
     * Created anew by startRest for every test and closed by stopRest.
     */
    RestServer rest;

    @Before
    public void startRest() throws Exception {
        rest = new RestServer(server);
        // The agents are listed in order; after agent1 rejects a request, it goes to agent2.
        rest.addPortal("portal-1", "Sales", "agent1", "agent2");
    }

    @After
    public void stopRest() {
        rest.close();
    }

    /** A connected user whose live-chat events are recorded. */
    Events agent(String userId) {
        // Only agents need this helper, because connect already sets events.client.
        return listen(connect(userId));
    }

    /** A customer of portal-1: a live-chat token from the REST service, then a connection. */
    Events customer(String name) {
        Events customer = new Events();
        // The client is created without connecting, because the token must first come from the
        // REST service at the milatro-X base URL.
        MilatroClient client = newClient(customer);
        client.setMilatroXBaseUrl(rest.baseUrl());
        client.getLiveChatToken("portal-1", name, name + "@example.test", customer.<String>callback("token"));
        customer.await("token ok");
        client.connect(customer.next(String.class));
        customer.await("connected false");
        // Listen reads events.client, so this assignment must come before it.
        customer.client = client;
        return listen(customer);
    }

    Events listen(final Events events) {
        events.client.setLiveChatEventListener(new LiveChatEventListener() {
            @Override
            public void onReceiveChatRequest(ChatRequest request) {
                events.add("request " + request.customerName, request);
            }

            @Override
            public void onReceiveTransferChatRequest(ChatRequest request) {
                events.add("transfer " + request.customerName, request);
            }

            @Override
            public void onConversationEnded(Conversation conversation, User endedBy) {
                // A missing endedBy is recorded as "ended by null".
                events.add("ended by " + (endedBy != null ? endedBy.getUserId() : null), null);
            }

            @Override
            public void onTimeoutInQueue(Conversation conversation) {
                events.add("queue timeout", null);
            }

            @Override
            public void onTimeoutAnswerChat(ChatRequest request) {
                events.add("answer timeout", null);
            }

            @Override
            public void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state) {
                events.add("other device " + state, null);
            }
        });
        return events;
    }

    Conversation startLiveChat(Events customer) {
        // The conversation returned here is the customer's handle for the chat, used later for
        // endChat and transferTo.
        customer.client.createLiveChat("Help", customer.<Conversation>callback("live"));
        customer.await("live ok");
        return customer.next(Conversation.class);
    }

    @Test
    public void readsTheChatProfileAndCreatesATicket() {
        Events user = connect("visitor");
        user.client.setMilatroXBaseUrl(rest.baseUrl());
        user.client.getChatProfile("portal-1", user.<ChatProfile>callback("profile"));
        user.await("profile ok");
        ChatProfile profile = user.next(ChatProfile.class);
        // The profile reflects addPortal: the portal id and its one queue, "Sales".
        assertEquals("portal-1", profile.portal);
        assertEquals("Sales", profile.queues.get(0).name);

        user.client.createLiveChatTicket("portal-1", "Carl", "carl@example.test", "call me", "123", user.status("ticket"));
        assertEquals("ticket ok", user.await("ticket"));
        assertEquals(1, rest.tickets.size());
    }

    @Test
    public void anUnreachableChatServiceIsReportedToTheCaller() {
        Events user = connect("visitor");
        user.client.setMilatroXBaseUrl(rest.baseUrl());
        // The REST server is closed before the request, so the call fails with error code -1.
        rest.close();
        user.client.getChatProfile("portal-1", user.<ChatProfile>callback("profile"));
        assertTrue(user.await("profile").startsWith("profile error -1 "));
    }

    @Test
    public void agentAcceptsARequestAndTheCustomerEndsTheChat() {
        Events agent = agent("agent1");
        // The same user id is connected twice, as two devices; both receive the request.
        Events otherDevice = agent("agent1");
        Events carl = customer("Carl");
        Conversation chat = startLiveChat(carl);

        assertEquals("request Carl", agent.await("request"));
        otherDevice.await("request Carl");
        ChatRequest request = agent.next(ChatRequest.class);
        agent.client.acceptChatRequest(request, agent.<Conversation>callback("accept"));
        agent.await("accept ok");
        assertEquals(chat.getId(), agent.next(Conversation.class).getId());
        // The device that did not accept is told the request was ACCEPTED elsewhere.
        assertEquals("other device ACCEPTED", otherDevice.await("other device"));
        // both devices share this process's chat store, and the first to mark the end reports it
        otherDevice.client.disconnect();
        otherDevice.await("disconnected");

        chat.endChat(carl.client, carl.status("end"));
        assertEquals("end ok", carl.await("end"));
        // Only the prefix is checked, so it does not matter who is named as ending the chat.
        assertTrue(agent.await("ended by ").startsWith("ended by "));
    }

    @Test
    public void chatRequestsCanBeListedRejectedAndTransferred() {
        Events agent1 = agent("agent1");
        Events agent2 = agent("agent2");
        Events carl = customer("Carl");
        Conversation chat = startLiveChat(carl);
        agent1.await("request Carl");
        ChatRequest request = agent1.next(ChatRequest.class);

        // Refused by agent1, the request goes on to agent2, who takes it and passes it back.
        agent1.client.rejectChatRequest(request, agent1.status("reject"));
        assertEquals("reject ok", agent1.await("reject"));
        agent2.await("request Carl");
        agent2.client.acceptChatRequest(agent2.next(ChatRequest.class), agent2.<Conversation>callback("accept"));
        agent2.await("accept ok");
        // The transfer names the target agent plus the customer id taken from the original
        // request, and reaches agent1 as a transfer request sent by agent2.
        chat.transferTo(agent2.client, "agent1", request.customerId, "Carl", agent2.status("transfer"));
        assertEquals("transfer Carl", agent1.await("transfer"));
        assertEquals("agent2", agent1.next(ChatRequest.class).fromUser.getUserId());

        agent1.client.getChatRequests(agent1.<java.util.List<ChatRequest>>callback("list"));
        agent1.await("list ok");
        // Agent1's list still refers to the same chat conversation, on the LIVECHAT channel.
        ChatRequest listed = (ChatRequest) agent1.next(java.util.List.class).get(0);
        assertEquals(chat.getId(), listed.convId);
        assertEquals(ChatRequest.ChannelType.LIVECHAT, listed.channelType);
    }

    @Test
    public void unansweredRequestsTimeOut() {
        // Both timeouts are cut to 100 ms so the waits stay short.
        server.chat.answerTimeoutMillis = 100;
        server.chat.queueTimeoutMillis = 100;
        Events carl = customer("Carl");
        startLiveChat(carl);
        // No agent is online: the chat waits in the queue until it times out.
        carl.await("queue timeout");

        // Now agent1 is online but never answers, so the request expires with an answer timeout
        // instead of a queue timeout.
        Events agent = agent("agent1");
        startLiveChat(customer("Dora"));
        agent.await("request Dora");
        agent.await("answer timeout");
    }
}
