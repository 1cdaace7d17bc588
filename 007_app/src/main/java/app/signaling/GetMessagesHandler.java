package app.signaling;

import app.socket.SocketEvent;

import com.milatro.MilatroClient;

/**
 * Hands the event to the client's executor so parsing and database work stay off the calling
 * thread.
 */
public final class GetMessagesHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient context, SocketEvent socketEvent) {
        context.executor.execute(new LoadMessagesTask(socketEvent, context));
    }
}
