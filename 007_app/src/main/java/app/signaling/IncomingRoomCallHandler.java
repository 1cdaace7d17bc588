package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

/** Hands an incoming-call event to the client's executor. */
public final class IncomingRoomCallHandler extends RequestHandler {
    /**
     * Runs the work on the client's executor, so this handler returns without waiting.
     */
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new IncomingRoomCallTask(event, client));
    }
}
