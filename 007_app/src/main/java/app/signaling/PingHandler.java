/*
 * Answers a server ping by queuing a PING event on the client's socket, on the calling thread;
 * nothing is queued while the socket is null.
 */
package app.signaling;

import app.dispatch.MessageChannel;
import app.socket.RequestType;
import app.socket.SocketEvent;
import com.milatro.MilatroClient;

public final class PingHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent response) {
        SocketEvent socketEvent = new SocketEvent(RequestType.PING);
        MessageChannel messageChannel;
        
        // The socket field is read once into a local, so the null check and the enqueue use the
        // same reference.
        if ((messageChannel = client.socket) != null) {
            messageChannel.enqueue(socketEvent);
        }
    }
}
