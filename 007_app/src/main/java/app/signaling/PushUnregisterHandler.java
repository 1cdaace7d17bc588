/*
 * Passes a push-unregistration reply event to a new PushUnregisterTask and submits that task to
 * the client's executor.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class PushUnregisterHandler extends RequestHandler {

    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new PushUnregisterTask(event, client));
    }
}
