/*
 * Queues each delete-messages socket event as a DeleteMessagesTask on client.executor rather than
 * handling it inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class DeleteMessagesHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new DeleteMessagesTask(event, client));
    }
}
