/*
 * Passes a generic status reply event to a new SimpleStatusTask and submits that task to the
 * client's executor; the client itself is not passed on.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class SimpleStatusHandler extends RequestHandler {

    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new SimpleStatusTask(event));
    }
}
