/*
 * Hands a video-track-added event to the client's executor, where VideoTrackAddedTask registers
 * the track and notifies the room.
 */
package app.signaling;

import com.milatro.MilatroClient;
import app.socket.SocketEvent;

public final class VideoTrackAddedHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        client.executor.execute(new VideoTrackAddedTask(socketEvent, client));
    }
}
