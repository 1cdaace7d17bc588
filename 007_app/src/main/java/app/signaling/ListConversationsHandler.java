package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

/**
 * Handles the response carrying a conversation's info (listConvs).
 * Parsing runs on the client's executor.
 */
public final class ListConversationsHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        // Only queues the work, so parsing and database access stay off the thread that delivers
        // socket events.
        client.executor.execute(new ListConversationsTask(socketEvent, client));
    }
}
