package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CallSignalHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        // Work moves to the client's executor, so signal handling stays off the socket thread.
        client.executor.execute(new CallSignalTask(socketEvent, client));
    }
}
