/*
 * Queues each typing socket event as a TypingEventTask on client.executor rather than handling it
 * inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class TypingEventHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new TypingEventTask(event, client));
    }
}
