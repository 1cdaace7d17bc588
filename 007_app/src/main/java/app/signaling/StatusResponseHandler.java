/*
 * Hands a generic status response to the client's executor, where StatusResponseTask reports it to
 * the waiting status listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class StatusResponseHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        client.executor.execute(new StatusResponseTask(socketEvent));
    }
}
