package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class MessageReceivedHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        // The handler only hands off to the client's executor, so parsing and database work never
        // run on the thread that delivered the socket event.
        client.executor.execute(new MessageReceivedTask(socketEvent, client));
    }
}
