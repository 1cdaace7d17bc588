package app.signaling;

import app.socket.SocketEvent;

import com.milatro.MilatroClient;

/**
 * Runs the send-message reply on the client's executor.
 */
public final class SendMessageHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient context, SocketEvent socketEvent) {
        context.executor.execute(new SendMessageTask(socketEvent));
    }
}
