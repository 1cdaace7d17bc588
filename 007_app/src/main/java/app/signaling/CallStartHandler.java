/*
 * Runs each call-start socket event as a CallStartTask on the client's executor instead of inside
 * handle.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CallStartHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new CallStartTask(socketEvent, client));
    }
}
