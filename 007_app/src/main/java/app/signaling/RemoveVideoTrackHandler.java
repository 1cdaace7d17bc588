/*
 * Hands each remove-video-track socket event to the client's executor as a RemoveVideoTrackTask
 * instead of handling it inline.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;

public final class RemoveVideoTrackHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new RemoveVideoTrackTask(event, client));
    }
}
