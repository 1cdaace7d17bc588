package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

/**
 * Passes the work to client.executor.execute instead of handling it inline.
 */
public final class ConversationUpdateHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ConversationUpdateTask(event, client));
    }
}
