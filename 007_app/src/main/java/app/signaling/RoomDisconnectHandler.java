/*
 * Queues each room-disconnect socket event as a RoomDisconnectTask on client.executor rather than
 * handling it inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class RoomDisconnectHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new RoomDisconnectTask(event, client));
    }
}
