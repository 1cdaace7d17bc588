/*
 * Queues each conversation-added event on the client's executor as a ConversationAddedTask, which
 * does the parsing and database work.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class ConversationAddedHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ConversationAddedTask(event, client));
    }
}
