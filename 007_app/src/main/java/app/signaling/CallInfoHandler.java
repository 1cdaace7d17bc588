package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

/** Hands a call-info event for a known call to the client's executor. */
public final class CallInfoHandler extends RequestHandler {
    /**
     * Runs the work on the client's executor, so this handler returns without waiting.
     */
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new CallInfoTask(event, client));
    }
}
