/*
 * Runs each track-update event as a VideoTrackTask on the client's executor, not inside handle.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;

public final class VideoTrackHandler extends RequestHandler {
    @Override
    public final void handle(final MilatroClient client, SocketEvent event) {
        client.executor.execute(new VideoTrackTask(event, client));
    }
}
