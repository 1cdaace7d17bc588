/*
 * Opens a separate Bayeux long-polling client for each subscription against the instance's /cometd
 * endpoint, authorized with the config's session id. The three public operations all call
 * subscribe and differ only in channel name, starting replay id, auto-replay and message size
 * limit. subscribe blocks until the server accepts or refuses the subscription, or until 30
 * seconds pass; on failure it releases the client and throws. On success the returned stop
 * callback owns the client and its HTTP client and must be run to release them. When a replay id
 * is given, an extension reads the replay map that the event listener updates and sends it with
 * each subscribe request.
 */
package org.mule.modules.salesforce;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mule.api.callback.SourceCallback;
import org.mule.api.callback.StopSourceCallback;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connector's streaming operations: each subscribes a message source's callback to a channel
 * of the Streaming API, on the instance and session of the connected config, and returns what ends
 * the subscription. Every event's data goes to the callback as a map.
 */
public class SalesforceConnector {
    private static final Logger logger = LoggerFactory.getLogger(SalesforceConnector.class);
    /**
     * Bounds both the wait for the first subscription answer and each disconnect, in milliseconds.
     */
    private static final long SUBSCRIBE_TIMEOUT_MILLIS = 30000;

    /**
     * Must be set and connected before any subscribe call, since each subscription reads its
     * service endpoint and session id.
     */
    private AbstractConfig config;

    public AbstractConfig getConfig() {
        return config;
    }

    public void setConfig(AbstractConfig config) {
        this.config = config;
    }

    /**
     * Receives the events published on a channel (e.g. /u/Notifications) from now on.
     */
    public StopSourceCallback subscribeStreamingChannel(String streamingChannel, SourceCallback callback) throws Exception {
        // A null replay id adds no replay extension, so no replay field is sent and auto-replay is
        // off.
        return subscribe(streamingChannel, null, false, null, callback);
    }

    /**
     * Receives a channel's events from where the replay option says; with autoReplay a renewed
     * subscription goes on after the last event received. bufferSizeInBytes bounds one message.
     */
    public StopSourceCallback replayStreamingChannel(String streamingChannel, ReplayOption replayOption, String replayId, Boolean autoReplay, Long bufferSizeInBytes, SourceCallback callback) throws Exception {
        // A null autoReplay counts as false; replayOption turns replayId into the replay id sent
        // with the first subscribe request.
        return subscribe(streamingChannel, replayOption.replayFrom(replayId), Boolean.TRUE.equals(autoReplay), bufferSizeInBytes, callback);
    }

    /**
     * As replayStreamingChannel, for the push topic of that name.
     */
    public StopSourceCallback replayTopic(String topic, ReplayOption replayOption, String replayId, Boolean autoReplay, SourceCallback callback) throws Exception {
        // The topic name gets the /topic/ prefix, so AccountUpdates subscribes to
        // /topic/AccountUpdates; no message size limit is set.
        return subscribe("/topic/" + topic, replayOption.replayFrom(replayId), Boolean.TRUE.equals(autoReplay), null, callback);
    }

    private StopSourceCallback subscribe(final String channel, Long replayFrom, final boolean autoReplay, Long bufferSizeInBytes, final SourceCallback callback) throws Exception {
        final String sessionId = config.getSessionId();
        URL instance = new URL(config.getPartnerConnection().getConfig().getServiceEndpoint());
        String url = instance.getProtocol() + "://" + instance.getAuthority() + "/cometd/" + config.getApiVersion();

        // Each subscription owns its own started HTTP client; the failure path below or the
        // returned callback stops it.
        final HttpClient httpClient = new HttpClient(new SslContextFactory.Client());
        httpClient.start();
        Map<String, Object> options = new HashMap<String, Object>();
        if (bufferSizeInBytes != null) {
            // Without this option the transport applies its own default limit to a message's size.
            options.put(ClientTransport.MAX_MESSAGE_SIZE_OPTION, bufferSizeInBytes.intValue());
        }
        final BayeuxClient client = new BayeuxClient(url, new LongPollingTransport(options, httpClient) {
            @Override
            protected void customize(Request request) {
                // Every long-polling request, the handshake included, carries the session id as an
                // OAuth header.
                request.header(HttpHeader.AUTHORIZATION, "OAuth " + sessionId);
            }
        });
        // The event listener writes this map while subscribe requests read it, hence a concurrent
        // map; it holds one entry, keyed by this channel.
        final Map<String, Long> replayIds = new ConcurrentHashMap<String, Long>();
        if (replayFrom != null) {
            replayIds.put(channel, replayFrom);
            // The map is sent only when this extension is added, so for plain subscriptions later
            // updates to it have no effect.
            client.addExtension(new ReplayExtension(replayIds));
        }

        final ClientSessionChannel.MessageListener listener = (source, message) -> {
            Map<String, Object> data = message.getDataAsMap();
            Object event = data != null ? data.get("event") : null;
            // With auto-replay, each event whose event.replayId is numeric moves the entry
            // forward: after an event with replayId 42, a renewed subscription sends 42. Events
            // without that field leave the entry unchanged.
            if (autoReplay && event instanceof Map && ((Map<?, ?>) event).get("replayId") instanceof Number) {
                replayIds.put(channel, ((Number) ((Map<?, ?>) event).get("replayId")).longValue());
            }
            try {
                // A failing callback is logged and swallowed, so the listener keeps receiving
                // later events.
                callback.process(data);
            } catch (Exception e) {
                logger.error("Event of " + channel + " was not processed", e);
            }
        };
        // Subscribing on every successful handshake renews the subscription after the server
        // dropped the client; the first reply tells whether the subscription was accepted.
        final CompletableFuture<Message> subscribed = new CompletableFuture<Message>();
        client.getChannel(Channel.META_HANDSHAKE).addListener((ClientSessionChannel.MessageListener) (source, message) -> {
            if (message.isSuccessful()) {
                // Each successful handshake subscribes again, and the extension sends the current
                // replay ids. Completing an already completed future does nothing, so only the
                // first reply counts.
                client.getChannel(channel).subscribe(listener, reply -> subscribed.complete(reply));
            } else if (!subscribed.isDone()) {
                // A refused handshake that comes before any reply ends the wait with that message,
                // whose error field then goes into the exception below.
                subscribed.complete(message);
            }
        });
        // The handshake listener is registered first so the first handshake reply is not missed.
        client.handshake();

        Message reply = null;
        try {
            // Blocks the caller for up to 30 seconds; interruption and execution failures
            // propagate as the method's Exception.
            reply = subscribed.get(SUBSCRIBE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            logger.debug("No answer from " + url, e);
        }
        // A timeout leaves reply null; that case and a refused handshake or subscription both
        // release the client and HTTP client before throwing.
        if (reply == null || !reply.isSuccessful()) {
            client.disconnect(SUBSCRIBE_TIMEOUT_MILLIS);
            httpClient.stop();
            throw new SalesforceException(String.format("Unable to subscribe to %s at %s: %s", channel, url, reply != null ? reply.get(Message.ERROR_FIELD) : "no answer"));
        }
        logger.info("Subscribed to {} at {}", channel, url);
        // After success, only this callback releases the client: it unsubscribes the listener,
        // waits up to 30 seconds to disconnect, then stops the HTTP client.
        return () -> {
            client.getChannel(channel).unsubscribe(listener);
            client.disconnect(SUBSCRIBE_TIMEOUT_MILLIS);
            httpClient.stop();
        };
    }

    /**
     * Sends the replay id of each subscribed channel with its subscription.
     */
    private static class ReplayExtension implements ClientSession.Extension {
        private final Map<String, Long> replayIds;

        ReplayExtension(Map<String, Long> replayIds) {
            this.replayIds = replayIds;
        }

        @Override
        public boolean sendMeta(ClientSession session, Message.Mutable message) {
            if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
                // Sends a copy of channel to replay id, e.g. {"/topic/X": 42}, so later listener
                // updates leave a message already being built unchanged.
                message.getExt(true).put("replay", new HashMap<String, Long>(replayIds));
            }
            // Returning true lets every meta message go on, whether it is a subscribe or not.
            return true;
        }
    }
}
