/*
 * Runs each conversation-end socket event as a ConversationEndTask on the client's executor
 * instead of inside handle.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class ConversationEndHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new ConversationEndTask(socketEvent, client));
    }
}
