/*
 * Queues each unpublish-video-track reply on the client's executor as an UnpublishVideoTrackTask.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class UnpublishVideoTrackHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new UnpublishVideoTrackTask(event));
    }
}
