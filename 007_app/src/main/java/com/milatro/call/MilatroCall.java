package com.milatro.call;

import android.content.Context;

import app.dispatch.MessageChannel;
import app.signal.IceServerInfo;
import app.signal.NamedValue;
import app.signaling.SilentStatusListener;
import app.socket.RequestType;
import app.socket.SocketEvent;
import app.state.MilatroRequests;
import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import app.signaling.CallSessionListener;
import com.milatro.video.MilatroVideo;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;

/**
 * A one-to-one call. An outgoing call is made with makeCall and gets its id from the server; an
 * incoming one arrives through MilatroConnectionListener.onIncomingCall with its id and is answered
 * or rejected. Status codes follow SIP (180 ringing, 200 answered, 486 busy, 487 ended); 1000 marks
 * an answered call whose media session was already up.
 */
public class MilatroCall {

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall call, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall call, SignalingState state, String description);

        void onMediaStateChange(MilatroCall call, MediaState state);

        void onLocalStream(MilatroCall call);

        void onRemoteStream(MilatroCall call);

        void onCallInfo(MilatroCall call, JSONObject info);
    }

    public MilatroClient client;
    public String callId;
    public String from;
    public String to;
    public String fromAlias;
    public String toAlias;
    public String customData;

    /** True for a call offered by the server, false for one this client makes. */
    public boolean isIncoming;
    /** An incoming call from a phone number rather than from an app user. */
    public boolean phoneCall;
    /** An outgoing call to a phone number. */
    public boolean external;
    public boolean peerToPeer;
    public boolean videoCall;
    public boolean mute;
    public int videoQuality;
    public int delay;

    public SignalingState signalingState;
    public int statusCode;
    public boolean ended;
    public boolean handledOnAnotherDevice;

    /** The device that answered (outgoing) or that called (incoming); its signals key the queues. */
    public String deviceId = "";
    /** The last device that sent signalling for this call. */
    public String remoteDeviceId;

    /** Signals for an outgoing call wait in the client's queues until it is answered. */
    public boolean awaitingSdp;
    public boolean hasPendingMessages;
    public boolean readyForSdp;
    public boolean localSdpSet;
    public boolean remoteSdpSet;
    public boolean peerConnectionCreated;

    public WebRtcCallSession callSession;
    public MilatroCallListener callListener;
    public MediaStream localStream;
    public MediaStream remoteStream;
    public EglBase.Context eglBaseContext;

    /** An outgoing call, before the server assigns its id. */
    public MilatroCall(MilatroClient client, String from, String to) {
        this(client, null, from, to);
    }

    /** A call with a server-assigned id is an incoming one. */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.isIncoming = callId != null;
    }

    public MilatroClient getClient() {
        return client;
    }

    public Context getContext() {
        return client.getContext();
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

    public String getFromAlias() {
        return fromAlias;
    }

    public String getCustomData() {
        return customData;
    }

    public int getCallStatus() {
        return statusCode;
    }

    public SignalingState getSignalingState() {
        return signalingState;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isP2P() {
        return peerToPeer;
    }

    public boolean isAppToPhoneCall() {
        return !isIncoming && external;
    }

    public boolean isPhoneToAppCall() {
        return isIncoming && phoneCall;
    }

    public MediaStream getLocalStream() {
        return localStream;
    }

    public MediaStream getRemoteStream() {
        return remoteStream;
    }

    public void setCallListener(MilatroCallListener listener) {
        this.callListener = listener;
    }

    private void send(SocketEvent event) {
        MessageChannel socket = client.socket;
        if (socket != null) {
            socket.enqueue(event);
        }
    }

    /**
     * Asks the server to place the call; MakeCallTask handles the reply under the request id.
     */
    public void makeCall() {
        int requestId = SdkState.nextRequestId();
        awaitingSdp = true;
        client.callsById.put(requestId, this);
        SocketEvent event = new SocketEvent(RequestType.CALL_START);
        event.put("requestId", requestId);
        event.put("from", from);
        event.put("to", to);
        event.put("video", videoCall);
        if (customData != null) {
            event.put("customData", customData);
        }
        send(event);
    }

    /**
     * Registers an incoming call under its id, so its signals are kept, and tells the caller it
     * rings.
     */
    public void ringing(StatusListener listener) {
        client.callsByCallId.put(callId, this);
        sendState(180, listener);
    }

    /**
     * Answers an incoming call: builds the media session from the ICE servers of the invitation,
     * applies the caller's queued offer and candidates, and reports 200. Runs on the client's
     * executor, in turn with the handling of the call's signals.
     */
    public void answer(final StatusListener listener) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                client.callsByCallId.put(callId, MilatroCall.this);
                SocketEvent invitation = client.pendingRequests.remove(callId);
                String callerDevice = invitation != null && invitation.data != null ? invitation.data.optString("deviceId", "") : "";
                remoteDeviceId = callerDevice;
                deviceId = callerDevice;
                statusCode = 200;
                signalingState = SignalingState.ANSWERED;
                sendState(200, listener);
                prepareMedia();
                startCall();
            }
        });
    }

    public void reject() {
        sendState(486, new SilentStatusListener());
        statusCode = 486;
        signalingState = SignalingState.BUSY;
        terminate(false);
    }

    public void hangup() {
        if (callId != null) {
            MilatroRequests.stopCall(client, callId);
        }
        statusCode = 487;
        signalingState = SignalingState.ENDED;
        if (callListener != null) {
            callListener.onSignalingStateChange(this, SignalingState.ENDED, "Ended", -1, "");
        }
        terminate(false);
    }

    public void sendDTMF(String digits, StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent event = new SocketEvent(RequestType.CALL_DTMF);
        event.put("requestId", requestId);
        event.put("callId", callId);
        event.put("dtmf", digits);
        send(event);
    }

    public void sendCallInfo(JSONObject info, StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.sendCallInfo(requestId, client, info, callId);
    }

    public void hold(boolean hold, StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.sendHold(client, requestId, callId, hold);
    }

    /** Mutes or unmutes the microphone of this call. */
    public void mute(boolean mute) {
        this.mute = mute;
        if (callSession != null) {
            callSession.setAudioEnabled(mute);
        }
    }

    private void sendState(int code, StatusListener listener) {
        int requestId = SdkState.nextRequestId();
        SdkState.statusListeners.put(requestId, listener != null ? listener : new SilentStatusListener());
        MilatroRequests.sendCallState(client, requestId, callId, code);
    }

    /**
     * Builds the media session of an incoming call, which answers the caller's offer, from the
     * ICE servers in its invitation or else the ones the server gave on connect.
     */
    public void prepareMedia() {
        if (callSession != null) {
            return;
        }
        LinkedList<IceServerInfo> iceServers = MilatroVideo.iceServers != null ? MilatroVideo.iceServers : new LinkedList<IceServerInfo>();
        callSession = new WebRtcCallSession(this, iceServers, new CallSessionListener(this));
        callSession.createConnection(false);
    }

    /**
     * From here on signals of the answering device are applied as they come; those that came
     * before are applied now, the offer or answer first.
     */
    public void startCall() {
        readyForSdp = true;
        if (callSession == null) {
            return;
        }
        callSession.ready = true;
        String key = callId + deviceId;
        NamedValue sdp = client.sdpMessages.remove(key);
        if (sdp != null) {
            try {
                callSession.setRemoteDescription(this, new JSONObject(sdp.value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The server ended the call; a report of its end is sent unless the server already knows. */
    public void end(boolean notifyServer) {
        if (notifyServer && callId != null) {
            MilatroRequests.stopCall(client, callId);
        }
        terminate(false);
    }

    /** Ends the call here after another device of this user handled it. */
    public void finish(boolean releaseMedia) {
        terminate(releaseMedia);
    }

    /**
     * Releases the call's media and forgets it. disposeAll also releases the media objects that
     * all calls share.
     */
    public void terminate(boolean disposeAll) {
        ended = true;
        if (callSession != null) {
            callSession.dispose(disposeAll);
            callSession = null;
        }
        if (callId != null) {
            client.callsByCallId.remove(callId);
            client.sdpMessages.remove(callId + deviceId);
            client.pendingMessageQueues.remove(callId + deviceId);
        }
    }
}
