package app.signaling;

import com.milatro.MilatroClient;

import socket.SocketEvent;

/**
 * Queues call signaling on the client's executor.
 */
public final class CallSignalingHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.l.execute(new CallSignalingTask(event, client));
    }
}
