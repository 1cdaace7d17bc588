package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

/** Handles the response to a create-conversation request. */
public final class ConversationHandler extends RequestHandler {
    /**
     * Runs the work on the client's executor, so this handler returns without waiting.
     */
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ConversationTask(event, client));
    }
}
