/*
 * Runs each typing-stop event as a UserTypingStopTask on the client's executor instead of inside
 * handle.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class UserTypingStopHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new UserTypingStopTask(socketEvent, client));
    }
}
