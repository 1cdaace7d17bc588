// Stand-in for the CRM's servers: SOAP login and partner calls, OAuth 2 token endpoint and Streaming API (CometD) on 127.0.0.1.
package crmserver;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.SecurityPolicy;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometDServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * One org on 127.0.0.1: users log in by SOAP (password followed by their security token) or at the
 * token endpoint (password grant, or a JWT / SAML 2 bearer assertion signed with a connected app's
 * certificate); every session works for the partner calls and for streaming. Events published on
 * a declared channel get increasing replay ids and are kept for replay.
 */
public class CrmServer implements AutoCloseable {
    public static final String ORG_ID = "00D000000000001AAA";

    static class User {
        final String id;
        final String password;
        final String securityToken;
        volatile boolean passwordExpired;

        User(String id, String password, String securityToken) {
            this.id = id;
            this.password = password;
            this.securityToken = securityToken;
        }

        /**
         * Whether the password given is the user's password followed by the security token, if any.
         */
        boolean passwordMatches(String given) {
            return (password + (securityToken == null ? "" : securityToken)).equals(given);
        }
    }

    static class ConnectedApp {
        final String consumerSecret;
        final X509Certificate certificate;

        ConnectedApp(String consumerSecret, X509Certificate certificate) {
            this.consumerSecret = consumerSecret;
            this.certificate = certificate;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, ConnectedApp> apps = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    private final AtomicLong replayIds = new AtomicLong();
    private final Server server;
    private final BayeuxServer bayeux;
    private final LocalSession publisher;

    public CrmServer(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder cometd = new ServletHolder(CometDServlet.class);
        cometd.setInitOrder(1);
        cometd.setInitParameter("timeout", "5000");
        context.addServlet(cometd, "/cometd/*");
        context.addServlet(new ServletHolder(new SoapEndpoint(this)), "/services/Soap/*");
        context.addServlet(new ServletHolder(new TokenEndpoint(this)), "/services/oauth2/token");
        server.setHandler(context);
        server.start();
        bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        bayeux.setSecurityPolicy(new SecurityPolicy() {
            @Override
            public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
                String authorization = session.isLocalSession() ? null : message.getBayeuxContext().getHeader("Authorization");
                return session.isLocalSession() || (authorization != null && authorization.startsWith("OAuth ") && sessionUser(authorization.substring(6)) != null);
            }

            @Override
            public boolean canSubscribe(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
                return events.containsKey(channel.getId());
            }
        });
        publisher = bayeux.newLocalSession("crm");
        publisher.handshake();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * The SOAP login endpoint of the given API version, e.g. .../services/Soap/u/51.0.
     */
    public String getLoginUrl(String apiVersion) {
        return getUrl() + "/services/Soap/u/" + apiVersion;
    }

    public String getTokenEndpoint() {
        return getUrl() + "/services/oauth2/token";
    }

    public void addUser(String username, String password, String securityToken) {
        users.put(username, new User("005" + UUID.randomUUID().toString().replace("-", "").substring(0, 15), password, securityToken));
    }

    public void expirePassword(String username) {
        users.get(username).passwordExpired = true;
    }

    public void addConnectedApp(String consumerKey, String consumerSecret, X509Certificate certificate) {
        apps.put(consumerKey, new ConnectedApp(consumerSecret, certificate));
    }

    /**
     * Ends every session, as an administrator or a timeout would.
     */
    public void invalidateSessions() {
        sessions.clear();
    }

    /**
     * How many times a SOAP operation (e.g. "getServerTimestamp") was called.
     */
    public int calls(String operation) {
        AtomicInteger count = calls.get(operation);
        return count == null ? 0 : count.get();
    }

    /**
     * Declares a streaming channel (a push topic is /topic/NAME); only declared channels can be
     * subscribed. A subscription's replay id -2 gets every kept event first, a replay id of an
     * event the events after it, -1 or none only new ones.
     */
    public void addChannel(String channel) {
        events.putIfAbsent(channel, new ArrayList<>());
        bayeux.createChannelIfAbsent(channel, c -> {
            c.setPersistent(true);
            c.addListener(new ServerChannel.SubscriptionListener() {
                @Override
                public void subscribed(ServerSession session, ServerChannel subscribed, ServerMessage message) {
                    Map<String, Object> ext = message.getExt();
                    Object replay = ext != null && ext.get("replay") instanceof Map ? ((Map<?, ?>) ext.get("replay")).get(channel) : null;
                    long from = replay instanceof Number ? ((Number) replay).longValue() : -1;
                    if (from == -1) {
                        return;
                    }
                    synchronized (events) {
                        for (Map<String, Object> data : events.get(channel)) {
                            if (from == -2 || (Long) ((Map<?, ?>) data.get("event")).get("replayId") > from) {
                                session.deliver(publisher, channel, data, Promise.noop());
                            }
                        }
                    }
                }

                @Override
                public void unsubscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
                }
            });
        });
    }

    /**
     * Publishes the content with an "event" entry holding its replay id and creation time, and
     * returns the replay id.
     */
    public long publish(String channel, Map<String, Object> content) {
        Map<String, Object> event = new HashMap<>();
        long replayId = replayIds.incrementAndGet();
        event.put("replayId", replayId);
        event.put("createdDate", Instant.now().toString());
        Map<String, Object> data = new HashMap<>(content);
        data.put("event", event);
        synchronized (events) {
            events.get(channel).add(data);
            bayeux.getChannel(channel).publish(publisher, data, Promise.noop());
        }
        return replayId;
    }

    /**
     * How many clients are subscribed to a channel.
     */
    public int subscribers(String channel) {
        ServerChannel serverChannel = bayeux.getChannel(channel);
        return serverChannel == null ? 0 : serverChannel.getSubscribers().size();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    User user(String username) {
        return username == null ? null : users.get(username);
    }

    ConnectedApp app(String consumerKey) {
        return consumerKey == null ? null : apps.get(consumerKey);
    }

    /**
     * The user a session belongs to, or null for an unknown or ended session.
     */
    String sessionUser(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    String newSession(String username) {
        String sessionId = ORG_ID + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, username);
        return sessionId;
    }

    void endSession(String sessionId) {
        sessions.remove(sessionId);
    }

    void count(String operation) {
        calls.computeIfAbsent(operation, o -> new AtomicInteger()).incrementAndGet();
    }
}
