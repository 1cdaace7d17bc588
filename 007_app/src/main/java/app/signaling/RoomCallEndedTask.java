/*
 * Ends the call named by the event's callId: the MilatroCall2 is found in the client's
 * calls2ByCallId map, given status code 487 and signaling state ENDED, its listener is told, and
 * end() is called last. An unknown call id is ignored.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import app.socket.SocketEvent;

import org.json.JSONException;

public final class RoomCallEndedTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public RoomCallEndedTask(SocketEvent event, MilatroClient milatroClient) {
        this.event = event;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.event.parse();
        try {
            SocketEvent socketEvent = this.event;
            // getString throws when a key is absent, so a payload without roomId or callId lands
            // in the catch and no call is touched.
            String id = socketEvent.data != null ? socketEvent.data.getString("roomId") : null;
            MilatroClient milatroClient = this.client;
            MilatroCall2 milatroCall2 = milatroClient.calls2ByCallId.get(socketEvent.data != null ? socketEvent.data.getString("callId") : null);
            if (milatroCall2 == null) {
                return;
            }
            milatroCall2.statusCode = 487;
            milatroCall2.signalingState = MilatroCall2.SignalingState.ENDED;
            MilatroCall2.MilatroCallListener milatroCallListener = milatroCall2.callListener;
            if (milatroCallListener != null) {
                milatroCallListener.onSignalingStateChange(milatroCall2, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
            }
            milatroCall2.end();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
