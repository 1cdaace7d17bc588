/*
 * Queues each call-signaling socket event as a CallSignalingTask on client.executor rather than
 * handling it inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CallSignalingHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new CallSignalingTask(event, client));
    }
}
