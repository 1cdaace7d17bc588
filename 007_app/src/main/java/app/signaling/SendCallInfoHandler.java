/*
 * Hands a send-call-info response to the client's executor, where SendCallInfoTask reports it to
 * the waiting status listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class SendCallInfoHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        client.executor.execute(new SendCallInfoTask(socketEvent));
    }
}
