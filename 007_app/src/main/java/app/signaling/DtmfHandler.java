/*
 * Runs each DTMF result event as a DtmfTask on the client's executor, without passing the client.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class DtmfHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        client.executor.execute(new DtmfTask(socketEvent));
    }
}
