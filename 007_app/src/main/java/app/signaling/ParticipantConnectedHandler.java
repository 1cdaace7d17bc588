/*
 * Passes a participant-connected socket event to a new ParticipantConnectedTask and submits that
 * task to the client's executor.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class ParticipantConnectedHandler extends RequestHandler {

    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new ParticipantConnectedTask(event, client));
    }
}
