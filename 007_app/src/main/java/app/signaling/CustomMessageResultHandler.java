package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CustomMessageResultHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        // Parsing and listener callbacks run on the client's executor.
        client.executor.execute(new CustomMessageResultTask(socketEvent));
    }
}
