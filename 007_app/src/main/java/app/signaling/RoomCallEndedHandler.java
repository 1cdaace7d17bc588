/*
 * Passes a room-call-ended event and its client to a RoomCallEndedTask, which runs on the client's
 * executor.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class RoomCallEndedHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SocketEvent socketEvent) {
        milatroClient.executor.execute(new RoomCallEndedTask(socketEvent, milatroClient));
    }
}
