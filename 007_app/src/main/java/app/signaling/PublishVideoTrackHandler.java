/*
 * Queues each publish-video-track reply on the client's executor as a PublishVideoTrackTask, which
 * completes the publish.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class PublishVideoTrackHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new PublishVideoTrackTask(event, client));
    }
}
