/*
 * Runs each call-result socket event as a CallResultTask on the client's executor instead of
 * inside handle.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CallResultHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new CallResultTask(socketEvent, client));
    }
}
