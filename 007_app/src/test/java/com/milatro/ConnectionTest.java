/*
 * Checks the client's connection life cycle against the test server: authenticating with a token
 * the server mints, refusing expired or tampered tokens, reconnecting after a server-side drop,
 * disconnecting on purpose, push-token registration that depends on a registered package name, and
 * custom and topic messages. Each outcome is read from the recorded event lines.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Connecting, the token checks, reconnecting, disconnecting, push tokens and custom and topic
 * messages, against the signaling stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionTest extends SdkTestSupport {

    @Test
    public void connectsAndAuthenticates() {
        // The display name is set on the server before connecting, so the client's user lookup
        // returns "Alice".
        server.setDisplayName("alice", "Alice");
        Events alice = connect("alice");
        assertTrue(alice.client.isConnected());
        assertEquals("alice", alice.client.getUserId());
        assertEquals("Alice", alice.client.getUser("alice").getName());
    }

    @Test
    public void rejectedTokensReportTheirError() {
        Events expired = new Events();
        // A lifetime of -60 mints a token that is already expired. After the error, the client
        // goes on to raise a "new token" event.
        newClient(expired).connect(server.token("alice", -60));
        assertEquals("error 6 Access token is expired or invalid.", expired.await("error"));
        expired.await("new token");

        Events forged = new Events();
        String token = server.token("alice", 3600);
        // Replacing the last four characters with "AAAA" changes only the signature part, so the
        // signature check fails and the error code is 10.
        newClient(forged).connect(token.substring(0, token.length() - 4) + "AAAA");
        assertEquals("error 10 Invalid signature.", forged.await("error"));
    }

    @Test
    public void reconnectsAfterTheServerDropsTheSocket() {
        Events alice = connect("alice");
        server.dropConnections("alice");
        // A drop by the server reports "disconnected true" and is followed by a reconnect.
        alice.await("disconnected true");
        alice.await("connected true");
        assertTrue(server.isOnline("alice"));
    }

    @Test
    public void disconnectClosesWithoutReconnecting() throws Exception {
        Events alice = connect("alice");
        alice.client.disconnect();
        // Calling disconnect yourself reports "disconnected false" instead, and no reconnect
        // follows.
        alice.await("disconnected false");
        // The 700 ms pause gives the server time to register the closed socket before isOnline is
        // checked.
        Thread.sleep(700);
        assertFalse(server.isOnline("alice"));
        assertFalse(alice.client.isConnected());
    }

    @Test
    public void registersAndUnregistersPushTokens() {
        Events alice = connect("alice");
        alice.client.registerPushToken("device-token", alice.status("register"));
        assertEquals("register error 1 Fail to register push token. Package name is not configured.", alice.await("register"));

        // Registration succeeds only after the application's package name is known to the server.
        server.addPushPackage(RuntimeEnvironment.getApplication().getPackageName());
        alice.client.registerPushToken("device-token", alice.status("register"));
        assertEquals("register ok", alice.await("register"));
        assertEquals("[device-token]", server.pushTokens("alice").toString());

        alice.client.unregisterPushToken("device-token", alice.status("unregister"));
        assertEquals("unregister ok", alice.await("unregister"));
        assertTrue(server.pushTokens("alice").isEmpty());
    }

    @Test
    public void sendsAndReceivesCustomAndTopicMessages() throws Exception {
        Events alice = connect("alice");
        Events bob = connect("bob");
        alice.client.sendCustomMessage("bob", new JSONObject().put("hello", 1), alice.status("custom"));
        assertEquals("custom ok", alice.await("custom ok"));
        assertEquals("custom alice {\"hello\":1}", bob.await("custom"));

        server.publishTopic("bob", new JSONObject().put("news", "x"));
        // Only the prefix is checked; the rest of the line depends on how the payload is rendered.
        assertTrue(bob.await("topic").startsWith("topic bob "));
    }
}
