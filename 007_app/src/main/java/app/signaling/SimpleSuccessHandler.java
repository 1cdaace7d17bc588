/*
 * Queues each plain acknowledgement on the client's executor as a SimpleSuccessTask.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class SimpleSuccessHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new SimpleSuccessTask(event));
    }
}
