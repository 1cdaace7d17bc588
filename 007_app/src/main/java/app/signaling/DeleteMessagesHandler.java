package app.signaling;

import com.milatro.MilatroClient;

import socket.SocketEvent;

/**
 * Queues message deletion on the client's executor rather than running database work inline.
 */
public final class DeleteMessagesHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.l.execute(new DeleteMessagesTask(event, client));
    }
}
