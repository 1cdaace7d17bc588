package app.signaling;

import com.milatro.MilatroClient;

import protocol.SocketEvent;

/**
 * Queues room-connect responses on the client's executor.
 */
public final class RoomConnectHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SocketEvent socketEvent) {
        milatroClient.l.execute(new RoomConnectTask(socketEvent, milatroClient));
    }
}
