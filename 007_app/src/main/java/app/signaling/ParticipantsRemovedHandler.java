/*
 * Queues each participants-removed socket event as a ParticipantsRemovedTask on client.executor
 * rather than handling it inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class ParticipantsRemovedHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ParticipantsRemovedTask(event, client));
    }
}
