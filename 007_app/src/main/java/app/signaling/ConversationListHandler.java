/*
 * Queues a ConversationListTask for the event on the client's executor, so the reply is processed
 * there, not inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class ConversationListHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SocketEvent socketEvent) {
        milatroClient.executor.execute(new ConversationListTask(socketEvent, milatroClient));
    }
}
