/*
 * Maps the numeric code of a call-signaling event to a signaling state and reason text, stores
 * both on the call found by callId, and notifies that call's listener. When an outgoing call is
 * answered, it also subscribes to the room's remote tracks and attaches a VideoTrackListener to
 * each one. Any code of 400 or more ends the call after the listener has heard the new state. The
 * task runs on client.executor once CallSignalingHandler queues it.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import app.socket.SocketEvent;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallSignalingTask implements Runnable {

    public final SocketEvent event;

    public final MilatroClient client;

    public CallSignalingTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        // Fills event.data; a missing callId or code makes getString or getInt throw
        // JSONException, which is caught below, so no call is touched.
        event.parse();
        try {
            JSONObject data = event.data;
            String callId = data != null ? data.getString("callId") : null;
            int code = data != null ? data.getInt("code") : 0;
            MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
            String reason = "";
            switch (code) {
                case 100:
                    reason = "Calling";
                    break;

                case 180:
                case 183:
                    signalingState = MilatroCall2.SignalingState.RINGING;
                    reason = "Ringing";
                    break;

                case 200:
                    signalingState = MilatroCall2.SignalingState.ANSWERED;
                    reason = "Starting";
                    break;

                case 486:
                case 603:
                    signalingState = MilatroCall2.SignalingState.BUSY;
                    reason = "Busy Here";
                    break;

                // Covers every code without its own case: 404 becomes ENDED and later ends the
                // call, while 101 or 0 keeps the CALLING default with an empty reason.
                default:
                    if (code >= 400) {
                        signalingState = MilatroCall2.SignalingState.ENDED;
                        reason = "Ended";
                    }
                    break;
            }

            MilatroCall2 call = client.calls2ByCallId.get(callId);
            if (call != null) {
                // Status code and state are written before the listener fires, so the listener
                // reads the updated call.
                call.statusCode = code;
                call.signalingState = signalingState;
                MilatroCall2.MilatroCallListener listener = call.callListener;
                if (listener != null) {
                    listener.onSignalingStateChange(call, signalingState, reason, -1, "");
                }

                // On answer, subscribes to every remote track already in the room that is not
                // flagged extraFlag.
                if (code == 200 && call.outgoing) {
                    MilatroRoom room = call.room;
                    if (room != null) {
                        List<MilatroVideoTrack> videoTracks = room.getVideoTracks();
                        for (int i = 0; i < videoTracks.size(); i++) {
                            MilatroVideoTrack track = videoTracks.get(i);
                            if (!track.extraFlag) {
                                // The listener captured before the loop is given to each track, so
                                // track reports go to the listener the call had when it was
                                // answered.
                                track.setListener(new VideoTrackListener(call, track, listener));
                                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                options.audio(true);
                                // Audio is always requested and video only for a video call; the
                                // subscribe result is ignored through SilentStatusListener.
                                options.video(call.isVideoCall());
                                room.subscribe(track, options,
                                        new SilentStatusListener());
                            }
                        }
                    }
                }

                // 486 and 603 are already covered by code >= 400; busy and ended calls both reach
                // end().
                if (code == 486 || code == 603 || code >= 400) {
                    call.end();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
