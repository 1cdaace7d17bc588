/*
 * Applies an SDP answer from the server to the peer connection of one local track in a room, on
 * the client's executor. The room is looked up by roomId in client.roomsById and the track by
 * localTrackId within that room. If either is unknown, the answer is dropped without an error.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.video.SdpOfferObserver;
import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class RoomAnswerHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent response) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                response.parse();
                try {
                    String localTrackId = response.data != null ? response.data.getString("localTrackId") : null;
                    String roomId = response.data != null ? response.data.getString("roomId") : null;
                    // read only to require the field; the value is not used
                    if (response.data != null) {
                        response.data.getString("serverPeerConnectionId");
                    }
                    JSONObject sdpJson = (JSONObject) response.data.get("data");
                    // getString throws JSONException on a missing key, so the event must carry
                    // "type", even though the description is always built as an ANSWER.
                    sdpJson.getString("type");
                    String sdp = sdpJson.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    MilatroRoom room = client.roomsById.get(roomId);
                    if (room != null) {
                        MilatroVideoTrack localTrack = room.tracksById.get(localTrackId);
                        if (localTrack != null) {
                            // Each answer gets a new observer built for this track, which is
                            // passed to setRemoteDescription.
                            SdpOfferObserver sdpObserver = new SdpOfferObserver(localTrack, false);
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
