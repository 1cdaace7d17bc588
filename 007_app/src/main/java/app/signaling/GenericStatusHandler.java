package app.signaling;

import app.socket.SocketEvent;

import com.milatro.MilatroClient;

public final class GenericStatusHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        // Runs the status reply on the client's executor.
        client.executor.execute(new GenericStatusTask(socketEvent));
    }
}
