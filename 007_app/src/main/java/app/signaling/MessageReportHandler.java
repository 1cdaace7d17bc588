package app.signaling;

import com.milatro.MilatroClient;

import socket.SocketEvent;

/**
 * Queues the message-report response on the client's executor.
 */
public final class MessageReportHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.l.execute(new MessageReportTask(event, client));
    }
}
