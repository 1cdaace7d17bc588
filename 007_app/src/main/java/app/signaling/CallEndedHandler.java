/*
 * Queues a CallEndedTask for the event on the client's executor instead of handling it inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CallEndedHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new CallEndedTask(event, client));
    }
}
