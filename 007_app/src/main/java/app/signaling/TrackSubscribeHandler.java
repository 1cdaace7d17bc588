/*
 * Runs each track-subscribe result event as a TrackSubscribeTask on the client's executor instead
 * of inside handle.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class TrackSubscribeHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new TrackSubscribeTask(socketEvent, client));
    }
}
