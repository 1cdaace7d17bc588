/*
 * Runs each call-end socket event as a CallEndTask on the client's executor instead of inside
 * handle.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CallEndHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new CallEndTask(socketEvent, client));
    }
}
