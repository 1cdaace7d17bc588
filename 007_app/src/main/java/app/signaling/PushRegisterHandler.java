/*
 * Passes a push-registration reply event to a new PushRegisterTask and submits that task to the
 * client's executor.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class PushRegisterHandler extends RequestHandler {

    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new PushRegisterTask(event, client));
    }
}
