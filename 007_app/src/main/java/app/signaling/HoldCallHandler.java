package app.signaling;

import app.socket.SocketEvent;

import com.milatro.MilatroClient;

/**
 * Runs the hold reply on the client's executor.
 */
public final class HoldCallHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient context, SocketEvent event) {
        context.executor.execute(new HoldCallTask(event));
    }
}
