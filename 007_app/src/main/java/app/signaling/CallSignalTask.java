package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import app.socket.SocketEvent;
import app.signal.NamedValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes one call signal for a known call. The signal goes to the RTC session when the call state
 * allows it, and is otherwise queued under callId plus deviceId.
 */
public final class CallSignalTask implements Runnable {

    private final SocketEvent socketEvent;
    private final MilatroClient client;

    public CallSignalTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        this.socketEvent.parse();
        String callId;
        try {
            // A missing callId throws, and the event is dropped through the catch.
            callId = this.socketEvent.data != null ? this.socketEvent.data.getString("callId") : null;
            String deviceId = this.socketEvent.data != null ? this.socketEvent.data.optString("deviceId", "") : "";

            final MilatroCall call = this.client.callsByCallId.get(callId);
            // Signals for unknown or ended calls are discarded, not queued.
            if (call == null) {
                return;
            }

            if (call.ended) {
                return;
            }

            String type = this.socketEvent.data != null ? this.socketEvent.data.getString("type") : null;
            String data = this.socketEvent.data != null ? this.socketEvent.data.getString("data") : null;

            NamedValue signal = new NamedValue(type, data);

            // For outgoing calls, the last sending device becomes the remote device. Incoming
            // calls keep theirs, and their sdp must match it below.
            if (!call.isIncoming) {
                call.remoteDeviceId = deviceId;
            }

            // an sdp whose BUNDLE group lists video turns the call into a video call
            boolean isVideoCall = false;
            // This only applies in state 1000, to a call not yet marked video. The sdp lines are
            // split on CRLF, and only the first BUNDLE line is checked.
            if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                String sdpStr = new JSONObject(data).getString("sdp");
                String[] sdp = sdpStr.split("\r\n");
                for (String s : sdp) {
                    if (s != null && s.contains("a=group:BUNDLE")) {
                        if (s.contains("video")) {
                            isVideoCall = true;
                            call.setVideoCall(isVideoCall);
                        }
                        break;
                    }
                }
            }

            int callStateId = call.getCallStatus();
            // The data field must itself be a JSON object, or the signal is dropped through the
            // catch.
            JSONObject hex = new JSONObject(signal.value);
            if (signal.key.equalsIgnoreCase("sdp")) {
                // Switching to video resets both sdp-ready flags before the new sdp is handled.
                if (isVideoCall) {
                    call.remoteSdpSet = false;
                    call.localSdpSet = false;
                    call.callSession.setSdpReady(false, false);
                    call.callSession.setRemoteDescription(call, hex);
                    return;
                }
                if (call.isAppToPhoneCall()) {
                    call.callSession.setRemoteDescription(call, hex);
                    return;
                }
                if (call.isPhoneToAppCall()) {
                    if (callStateId == 200 || callStateId == 1000) {
                        call.callSession.setRemoteDescription(call, hex);
                        return;
                    }
                } else if (call.isIncoming) {
                    if (callStateId == 200 || callStateId == 1000) {
                        if (call.remoteDeviceId != null && call.remoteDeviceId.equals(deviceId)) {
                            call.callSession.setRemoteDescription(call, hex);
                            return;
                        }
                    }
                } else {
                    if (call.readyForSdp) {
                        call.callSession.setRemoteDescription(call, hex);
                        return;
                    }
                }
            } else { // signals other than sdp
                // Non-sdp signals in state 1000 are dropped, not queued.
                if (callStateId == 1000) {
                    return;
                }
                if (callStateId == 200) {
                    if (call.remoteSdpSet && call.localSdpSet) {
                        call.callSession.addIceCandidate(hex);
                        return;
                    }
                }
            }
            // Anything not handled above is queued for later, keyed by call and device.
            this.client.queueMessage(callId + deviceId, signal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
