package com.milatro.call;

import app.dispatch.MessageChannel;
import app.signaling.RoomLeaveListener;
import app.signaling.SilentStatusListener;
import app.socket.RequestType;
import app.socket.SocketEvent;
import app.state.MilatroRequests;
import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONObject;

/**
 * A call held in a video room: both sides join the room the server names, and the caller
 * subscribes to the callee's tracks once the call is answered. Status codes follow SIP as for
 * MilatroCall.
 */
public class MilatroCall2 {

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 call, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String description);

        void onMediaStateChange(MilatroCall2 call, MediaState state);

        /** The other side's main track is playing; see getRemoteTrack. */
        void onRemoteStream(MilatroCall2 call);

        /** A further track of the other side, such as a shared screen. */
        void onVideoTrackAdded(MilatroVideoTrack track);

        void onCallInfo(MilatroCall2 call, JSONObject info);
    }

    public MilatroClient client;
    public String callId;
    public String from;
    public String to;
    public String fromAlias;
    public String toAlias;
    public String customData;
    public String roomToken;
    public MilatroRoom room;
    public boolean videoCall;
    /** True for the side that made the call. */
    public boolean outgoing;
    public SignalingState signalingState;
    public int statusCode;
    public boolean handledOnAnotherDevice;
    /** The first remote camera track, the call's main stream. */
    public MilatroVideoTrack remoteTrack;
    public MilatroCallListener callListener;

    /** An outgoing call, before the server assigns its id. */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this(client, null, from, to);
        this.outgoing = true;
    }

    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getCallStatus() {
        return statusCode;
    }

    public SignalingState getSignalingState() {
        return signalingState;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    public MilatroVideoTrack getRemoteTrack() {
        return remoteTrack;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public void setCallListener(MilatroCallListener listener) {
        this.callListener = listener;
    }

    private int register(StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        SdkState.statusListeners.put(requestId, listener != null ? listener : new SilentStatusListener());
        return requestId;
    }

    /** Asks the server for a room call; CallStartTask joins its room with the id it gets. */
    public void makeCall() {
        int requestId = register(null);
        client.calls2ById.put(requestId, this);
        SocketEvent event = new SocketEvent(RequestType.VIDEO_ROOM_MAKE_CALL);
        event.put("requestId", requestId);
        event.put("from", from);
        event.put("to", to);
        event.put("video", videoCall);
        if (customData != null) {
            event.put("customData", customData);
        }
        MessageChannel socket = client.socket;
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    public void ringing(StatusListener listener) {
        client.calls2ByCallId.put(callId, this);
        MilatroRequests.sendVideoRoomCallState(client, register(listener), callId, 180);
    }

    /** Answers an incoming room call and joins its room. */
    public void answer(StatusListener listener) {
        client.calls2ByCallId.put(callId, this);
        statusCode = 200;
        signalingState = SignalingState.ANSWERED;
        MilatroRequests.sendVideoRoomCallState(client, register(listener), callId, 200);
        MilatroVideo.joinRoom(client, this);
        if (callListener != null) {
            callListener.onSignalingStateChange(this, SignalingState.ANSWERED, "Starting", -1, "");
        }
    }

    public void reject() {
        MilatroRequests.sendVideoRoomCallState(client, register(null), callId, 486);
        statusCode = 486;
        signalingState = SignalingState.BUSY;
        release();
    }

    public void hangup() {
        if (callId != null) {
            MilatroRequests.endVideoRoomCall(client, callId);
        }
        statusCode = 487;
        signalingState = SignalingState.ENDED;
        if (callListener != null) {
            callListener.onSignalingStateChange(this, SignalingState.ENDED, "Ended", -1, "");
        }
        end();
    }

    /** The call is over: leaves its room and releases it. */
    public void end() {
        if (room != null) {
            room.leave(true, new RoomLeaveListener());
        }
        release();
    }

    /** Another device of this user took the call; this one lets it go. */
    public void finish() {
        end();
    }

    /** Forgets the call and stops the media of its main remote track. */
    public void release() {
        if (remoteTrack != null) {
            remoteTrack.release();
            remoteTrack = null;
        }
        if (callId != null) {
            client.calls2ByCallId.remove(callId);
        }
    }
}
