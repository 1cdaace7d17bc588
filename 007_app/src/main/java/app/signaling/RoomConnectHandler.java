/*
 * Queues a RoomConnectTask for the event on the client's executor, so the connect reply is handled
 * there, not inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class RoomConnectHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SocketEvent socketEvent) {
        milatroClient.executor.execute(new RoomConnectTask(socketEvent, milatroClient));
    }
}
