/*
 * Queues each message-report socket event as a MessageReportTask on client.executor rather than
 * handling it inline.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class MessageReportHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new MessageReportTask(event, client));
    }
}
