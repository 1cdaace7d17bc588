/*
 * Hands a room message event to the client's executor, where RoomMessageTask parses it and
 * notifies the room's listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class RoomMessageHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        client.executor.execute(new RoomMessageTask(socketEvent, client));
    }
}
