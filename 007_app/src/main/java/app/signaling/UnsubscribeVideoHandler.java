/*
 * Hands each unsubscribe-video socket event to the executor as an UnsubscribeVideoTask, which does
 * the parsing.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class UnsubscribeVideoHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new UnsubscribeVideoTask(event));
    }
}
