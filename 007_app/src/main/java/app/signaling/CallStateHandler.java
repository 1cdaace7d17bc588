/*
 * Reacts to a signaling event reporting that a one-to-one call was handled on another of the
 * user's devices. It updates the matching local call object and notifies that call's listener. The
 * work is queued on client.executor, so handle returns at once, and parsing and all call updates
 * run on that executor. The type field selects the branch, and the callId in the nested data
 * object selects the call from client.callsByCallId or client.calls2ByCallId. For state events,
 * the code field picks the new signaling state. Events with an unknown call id or unknown type
 * change nothing, while an unlisted code only replaces the stored status code.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a signaling event saying that a one-to-one call was acted on by another device of the
 * same user. It covers both call kinds: "CALL_*" events go to MilatroCall and "CALL2_*" events go
 * to MilatroCall2.
 */
public final class CallStateHandler extends RequestHandler {
    /**
     * Returns before the event is processed, so callers cannot expect any call state to have
     * changed when handle returns.
     */
    @Override
    public void handle(final MilatroClient client, final SocketEvent event) {
        /**
         * Lấy thông tin trạng thái cuộc gọi 1-1 đa thiết bị
         */
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The payload is parsed into event.data before the body below reads it.
                event.parse();

                // A JSONException thrown in this block, such as from a missing callId or code,
                // ends the task with only a printed stack trace, and no listener is told.
                try {
                    String msgType = event.getSafeString("type");


                    if (msgType.equals("CALL_STATE") || msgType.equals("CALL_END")) {
                        JSONObject data = null;
                        try {
                            // The nested data object carries callId and, for state events, the
                            // numeric code.
                            data = (JSONObject) event.get("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String callId = data.getString("callId");
                        // Only calls registered in callsByCallId are affected; an event for an id
                        // not found there is dropped silently.
                        MilatroCall call = client.callsByCallId.get(callId);
                        if (call != null) {
                            MilatroCall.MilatroCallListener listener = call.callListener;
                            // An end event marks the call as handled elsewhere and fixes
                            // statusCode at 487 whatever the payload holds. The fields are set
                            // before the listener runs so it observes the new state, and finish
                            // runs last.
                            if (msgType.equals("CALL_END")) {
                                String reason = "This call is ended from another device.";
                                call.handledOnAnotherDevice = true;
                                call.signalingState = MilatroCall.SignalingState.ENDED;
                                call.statusCode = 487;
                                if (listener != null) {
                                    listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.ENDED, reason);
                                }
                                call.finish(true);
                            } else if (msgType.equals("CALL_STATE")) {
                                // The code replaces statusCode even when it matches none of the
                                // branches below, so a later reader sees the latest code while
                                // signalingState stays unchanged.
                                int statusCode = data.getInt("code");
                                call.statusCode = statusCode;
                                // Code 200 maps to ANSWERED, and unlike the end and busy paths it
                                // passes false to finish.
                                if (statusCode == 200) {
                                    String reason = "This call is answered from another device.";
                                    call.handledOnAnotherDevice = true;
                                    call.signalingState = MilatroCall.SignalingState.ANSWERED;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.ANSWERED, reason);
                                    }
                                    call.finish(false);
                                } else if (statusCode == 486) {
                                    String reason = "This call is rejected from another device.";
                                    call.handledOnAnotherDevice = true;
                                    call.signalingState = MilatroCall.SignalingState.BUSY;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.BUSY, reason);
                                    }
                                    call.finish(true);
                                } else if (statusCode == 180) {
                                    String reason = "This call is ringing from another device.";
                                    call.signalingState = MilatroCall.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.RINGING, reason);
                                    }
                                } else if (statusCode == 183) {
                                    String reason = "This call is ringing from another device.";
                                    call.signalingState = MilatroCall.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.RINGING, reason);
                                    }
                                }
                            }
                        }
                        return;
                    } else if (msgType.equals("CALL2_STATE") || msgType.equals("CALL2_END")) {
                        JSONObject data = null;
                        try {
                            data = (JSONObject) event.get("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String callId = data.getString("callId");
                        MilatroCall2 call = client.calls2ByCallId.get(callId);
                        if (call != null) {
                            MilatroCall2.MilatroCallListener listener = call.callListener;
                            if (msgType.equals("CALL2_END")) {
                                String reason = "This call is ended from another device.";
                                call.handledOnAnotherDevice = true;
                                call.signalingState = MilatroCall2.SignalingState.ENDED;
                                call.statusCode = 487;
                                if (listener != null) {
                                    listener.onHandledOnAnotherDevice(call, MilatroCall2.SignalingState.ENDED, reason);
                                }
                                call.finish();
                            } else if (msgType.equals("CALL2_STATE")) {
                                int statusCode = data.getInt("code");
                                call.statusCode = statusCode;
                                // As above, 200 gives ANSWERED, 486 gives BUSY, 180 and 183 give
                                // RINGING, and any other code only updates statusCode.
                                if (statusCode == 200) {
                                    String reason = "This call is answered from another device.";
                                    call.handledOnAnotherDevice = true;
                                    call.signalingState = MilatroCall2.SignalingState.ANSWERED;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall2.SignalingState.ANSWERED, reason);
                                    }
                                    call.finish();
                                } else if (statusCode == 486) {
                                    String reason = "This call is rejected from another device.";
                                    call.handledOnAnotherDevice = true;
                                    call.signalingState = MilatroCall2.SignalingState.BUSY;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall2.SignalingState.BUSY, reason);
                                    }
                                    call.finish();
                                } else if (statusCode == 180) {
                                    String reason = "This call is ringing from another device.";
                                    call.signalingState = MilatroCall2.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall2.SignalingState.RINGING, reason);
                                    }
                                } else if (statusCode == 183) {
                                    String reason = "This call is ringing from another device.";
                                    call.signalingState = MilatroCall2.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall2.SignalingState.RINGING, reason);
                                    }
                                }
                            }
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
