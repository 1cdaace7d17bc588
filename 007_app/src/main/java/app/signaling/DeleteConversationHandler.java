/*
 * Hands a delete-conversation socket event to the client's executor, where DeleteConversationTask
 * parses it and applies the result.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class DeleteConversationHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        client.executor.execute(new DeleteConversationTask(socketEvent, client));
    }
}
