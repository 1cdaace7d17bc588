/*
 * Hands each chat-request-answered socket event to the client's executor as a
 * ChatRequestAnsweredTask, which does the parsing.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class ChatRequestAnsweredHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ChatRequestAnsweredTask(event, client));
    }
}
