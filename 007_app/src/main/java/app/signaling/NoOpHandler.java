package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

/** Ignores events of this type. */
public final class NoOpHandler extends RequestHandler {
    /**
     * Acknowledges nothing and sends no reply.
     */
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
    }
}
