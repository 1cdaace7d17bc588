package app.signaling;

import app.socket.SocketEvent;

import com.milatro.MilatroClient;

/**
 * Runs the publish-state reply on the client's executor.
 */
public final class PublishStateHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient context, SocketEvent socketEvent) {
        context.executor.execute(new PublishStateTask(socketEvent, context));
    }
}
