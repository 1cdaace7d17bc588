package app.signaling;

import app.protocol.SocketEvent;
import app.webrtc.SdpObserver2;
import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Applies the server's SDP answer to the peer connection of one local track in a room.
 */
public final class RoomAnswerHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent response) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                response.consume();
                try {
                    String localTrackId = response.payload != null ? response.payload.getString("localTrackId") : null;
                    String roomId = response.payload != null ? response.payload.getString("roomId") : null;
                    // read only to require the field; the value is not used
                    if (response.payload != null) {
                        response.payload.getString("serverPeerConnectionId");
                    }
                    JSONObject sdpJson = (JSONObject) response.payload.get("data");
                    // The type must be present but is ignored. The description is always built as
                    // an ANSWER.
                    sdpJson.getString("type");
                    String sdp = sdpJson.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    // An unknown room or track id drops the answer without any callback.
                    MilatroRoom room = client.roomsById.get(roomId);
                    if (room != null) {
                        MilatroVideoTrack localTrack = room.tracksById.get(localTrackId);
                        if (localTrack != null) {
                            SdpObserver2 sdpObserver = new SdpObserver2(localTrack, false);
                            // The answer goes to the peer connection owned by the local track
                            // named in localTrackId.
                            localTrack.peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
