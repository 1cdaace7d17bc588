/*
 * Tests the three streaming message sources end to end. Each test logs a basic-auth config into a
 * new CrmServer with two channels and wires a source to a MuleHost through a connector on that
 * config. It then publishes messages and reads payloads from the host's queue. The sources differ
 * in where delivery begins: a plain subscription gets only messages published after start, ALL
 * replays earlier ones, and FROM_REPLAY_ID starts after a given id. Each delivering test ends by
 * checking that stop removes the subscriber and no further payload arrives.
 */
package org.mule.modules.salesforce.generated.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import crmserver.CrmServer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.modules.salesforce.MuleHost;
import org.mule.modules.salesforce.config.SalesforceBasicAuthConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorProcessAdapter;

public class MessageSourcesTest {
    private CrmServer crm;
    private MuleHost host;
    private SalesforceConnectorProcessAdapter connector;

    @Before
    public void connect() throws Exception {
        crm = new CrmServer(0);
        crm.addUser("ann@example.com", "secret", "TOKEN");
        crm.addChannel("/u/Notifications");
        crm.addChannel("/topic/InvoiceUpdates");
        SalesforceBasicAuthConfig config = new SalesforceBasicAuthConfig();
        config.connect("ann@example.com", "secret", "TOKEN", crm.getLoginUrl("51.0"), null, null);
        connector = new SalesforceConnectorProcessAdapter();
        connector.setConfig(config);
        host = new MuleHost();
    }

    @After
    public void close() throws Exception {
        host.close();
        crm.close();
    }

    @Test
    public void subscribeStreamingChannelDeliversAndStops() throws Exception {
        SubscribeStreamingChannelMessageSource source = host.wire(new SubscribeStreamingChannelMessageSource("subscribeStreamingChannel"), connector);
        source.setStreamingChannel("/u/Notifications");
        // Published before start, so the plain subscription must skip it and the first payload
        // must be "pushed".
        crm.publish("/u/Notifications", content("before"));
        source.start();

        crm.publish("/u/Notifications", content("pushed"));
        assertEquals("pushed", nextPayload());
        assertStopsReceiving(source, "/u/Notifications");
    }

    @Test
    public void replayStreamingChannelReplaysAllThenDelivers() throws Exception {
        ReplayStreamingChannelMessageSource source = host.wire(new ReplayStreamingChannelMessageSource("replayStreamingChannel"), connector);
        source.setStreamingChannel("/u/Notifications");
        source.setReplayOption("ALL");
        source.setAutoReplay(Boolean.TRUE);
        source.setBufferSizeInBytes(1048576L);
        crm.publish("/u/Notifications", content("earlier"));
        source.start();

        // With ALL, the message published before start arrives first, ahead of the live one.
        assertEquals("earlier", nextPayload());
        crm.publish("/u/Notifications", content("pushed"));
        assertEquals("pushed", nextPayload());
        assertStopsReceiving(source, "/u/Notifications");
    }

    @Test
    public void replayTopicStartsAfterTheGivenReplayId() throws Exception {
        ReplayTopicMessageSource source = host.wire(new ReplayTopicMessageSource("replayTopic"), connector);
        // The source gets the bare topic name, yet the subscriber count checks show it subscribes
        // on /topic/InvoiceUpdates.
        source.setTopic("InvoiceUpdates");
        source.setReplayOption("FROM_REPLAY_ID");
        // publish returns the replay id of the message it sent, so the replay starts just after
        // "seen". "missed", published before start, is therefore the first to arrive.
        source.setReplayId(String.valueOf(crm.publish("/topic/InvoiceUpdates", content("seen"))));
        source.setAutoReplay(Boolean.FALSE);
        crm.publish("/topic/InvoiceUpdates", content("missed"));
        source.start();

        assertEquals("missed", nextPayload());
        crm.publish("/topic/InvoiceUpdates", content("pushed"));
        assertEquals("pushed", nextPayload());
        assertStopsReceiving(source, "/topic/InvoiceUpdates");
    }

    @Test
    public void unknownReplayOptionFailsStart() throws Exception {
        ReplayTopicMessageSource source = host.wire(new ReplayTopicMessageSource("replayTopic"), connector);
        source.setTopic("InvoiceUpdates");
        source.setReplayOption("EVERYTHING");
        // An unknown option does not make start throw. The transformer's message goes to the
        // context's exception listener, and no subscription is made.
        source.start();

        assertEquals("\"EVERYTHING\" is not a replay option; use one of [ONLY_NEW, ALL, FROM_REPLAY_ID]", host.errors.poll().getMessage());
        assertEquals(0, crm.subscribers("/topic/InvoiceUpdates"));
    }

    private static Map<String, Object> content(String payload) {
        return Collections.<String, Object>singletonMap("payload", payload);
    }

    private String nextPayload() throws InterruptedException {
        Map<?, ?> data = (Map<?, ?>) host.received.poll(10, TimeUnit.SECONDS);
        // A timeout gives null, which the callers' assertEquals then reports as a missing payload.
        return data == null ? null : (String) data.get("payload");
    }

    private void assertStopsReceiving(org.mule.api.lifecycle.Stoppable source, String channel) throws Exception {
        assertEquals(1, crm.subscribers(channel));
        source.stop();
        assertEquals(0, crm.subscribers(channel));
        crm.publish(channel, content("after stop"));
        // Half a second with no payload is taken as proof that the stopped source no longer
        // delivers.
        assertNull(host.received.poll(500, TimeUnit.MILLISECONDS));
    }
}
