/*
 * Hands each message-sent socket event to the client's executor as a ChatMessageSentTask, so
 * handle itself does no parsing.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;

public final class ChatMessageSentHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ChatMessageSentTask(event, client));
    }
}
