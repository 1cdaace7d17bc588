/*
 * Runs one full round against a CrmServer that holds a user and a channel. A basic-auth config
 * logs in through the server's login URL for API version 51.0. A connector built on that config
 * then feeds a streaming subscription wired to a MuleHost. One published message is awaited for up
 * to ten seconds. After that the source is stopped, the session is destroyed and the connected
 * state is printed.
 */
package org.mule.modules.salesforce;

import crmserver.CrmServer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.mule.modules.salesforce.config.SalesforceBasicAuthConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorProcessAdapter;
import org.mule.modules.salesforce.generated.sources.SubscribeStreamingChannelMessageSource;

/**
 * Does the Mule host's part against the stand-in CRM server on 127.0.0.1: connects a basic-auth
 * config, then starts a streaming message source, pushes an event to it and stops it.
 */
public class SalesforceConnectorExample {

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes in reverse order, so the host is closed before the server,
        // even when a step throws.
        try (CrmServer crm = new CrmServer(0); MuleHost host = new MuleHost()) {
            crm.addUser("demo@example.com", "secret", "TOKEN");
            crm.addChannel("/u/Notifications");

            SalesforceBasicAuthConfig config = new SalesforceBasicAuthConfig();
            config.connect("demo@example.com", "secret", "TOKEN", crm.getLoginUrl("51.0"), null, null);
            System.out.println("Connected: session " + config.getSessionId() + ", API version " + config.getApiVersion());

            SalesforceConnectorProcessAdapter connector = new SalesforceConnectorProcessAdapter();
            connector.setConfig(config);
            SubscribeStreamingChannelMessageSource source = host.wire(new SubscribeStreamingChannelMessageSource("subscribeStreamingChannel"), connector);
            source.setStreamingChannel("/u/Notifications");
            source.start();
            crm.publish("/u/Notifications", Collections.<String, Object>singletonMap("payload", "Hello from the CRM"));
            System.out.println("Flow received: " + host.received.poll(10, TimeUnit.SECONDS));
            source.stop();
            config.destroySession();
            System.out.println("Stopped; connected: " + config.isConnected());
        }
    }
}
