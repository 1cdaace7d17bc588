/*
 * Handles a successful set of a local or remote session description on a call's peer connection.
 * Work moves onto the client's executor, where a local description is reported to the session's
 * listener and the call records which side is now set. The second of the two sets to succeed
 * drains this call and device's queued ICE candidates into the session, but only when the call
 * status is 200 or 1000. After a remote set with createAnswer on, answer constraints are built and
 * a CreateAnswerTask is posted to the session's shared executor.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import app.media.MediaConstraintsUtil;
import app.signal.CreateAnswerTask;
import app.signal.LocalSdpObserver;
import app.signal.NamedValue;

public class SdpSetObserver implements SdpObserver {
    /**
     * True when this observer watches a local set and false for a remote one; it picks the branch
     * in onSetSuccess.
     */
    public boolean localDescription;
    /**
     * Read only when localDescription is false; setRemoteDescription turns it on for offers.
     */
    public boolean createAnswer;
    public MilatroCall call;


    public SdpSetObserver(boolean localDescription, boolean createAnswer, MilatroCall call) {
        this.localDescription = localDescription;
        this.createAnswer = createAnswer;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    /**
     * The callback does no work on its own thread; flag updates, draining and the answer request
     * all run later on the client's executor.
     */
    @Override
    public void onSetSuccess() {
        final MilatroClient client = call.client;
        client.executor.execute(new Runnable() {
            @Override
            public void run() {

                WebRtcCallSession callSession = call.callSession;
                // With no session on the call, nothing is recorded and no answer is made.
                if (callSession == null) {
                    return;
                }

                if (localDescription) {
                    SessionDescription sd = callSession.sessionDescription;
                    if (callSession.listener != null) {
                        // OFFER is the fallback, so any other type is still reported as an offer.
                        LocalSdp.SdpType type = LocalSdp.SdpType.OFFER;
                        if (sd.type == SessionDescription.Type.OFFER) {
                            type = LocalSdp.SdpType.OFFER;
                        } else if (sd.type == SessionDescription.Type.PRANSWER) {
                            type = LocalSdp.SdpType.PRANSWER;
                        } else if (sd.type == SessionDescription.Type.ANSWER) {
                            type = LocalSdp.SdpType.ANSWER;
                        }
                        // The listener gets the session's stored description, which must be
                        // non-null here.
                        callSession.listener.onLocalDescription(new LocalSdp(type, sd.description));
                    }

                    // Each branch sets its own flag and then checks the other's, so only the
                    // second successful set reaches the drain.
                    call.localSdpSet = true;
                    if (call.remoteSdpSet) {
                        if (call.getCallStatus() == 200 || call.getCallStatus() == 1000) {
                            // Apply ICE candidates queued before both descriptions were set
                            String key = call.getCallId() + call.deviceId;
                            // The key joins the call id and the device id as strings; call "c1" on
                            // device "d2" gives "c1d2".
                            LinkedBlockingQueue<NamedValue> pendingMessageQueue = client.pendingMessageQueues.get(key);
                            if (pendingMessageQueue != null) {
                                while (!pendingMessageQueue.isEmpty()) {
                                    // poll removes each entry before it is parsed, so a value that
                                    // is not valid JSON is printed and dropped, not retried.
                                    NamedValue message = pendingMessageQueue.poll();
                                    try {
                                        JSONObject json = new JSONObject(message.value);
                                        callSession.addIceCandidate(json);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    call.remoteSdpSet = true;
                    if (call.localSdpSet) {
                        if (call.getCallStatus() == 200 || call.getCallStatus() == 1000) {
                            String key = call.getCallId() + call.deviceId;
                            LinkedBlockingQueue<NamedValue> pendingMessageQueue = client.pendingMessageQueues.get(key);
                            if (pendingMessageQueue != null) {
                                while (!pendingMessageQueue.isEmpty()) {
                                    NamedValue message = pendingMessageQueue.poll();
                                    try {
                                        JSONObject json = new JSONObject(message.value);
                                        callSession.addIceCandidate(json);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // This runs after the flag and drain steps, so queued candidates are applied
                // before the answer task is posted.
                if (!localDescription && createAnswer) {
                    MediaConstraints sdpConstraints = new MediaConstraints();
                    MediaConstraintsUtil.addKeyValuePair("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
                    if (call.isVideoCall()) {
                        MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
                    } else {
                        MediaConstraintsUtil.addKeyValuePair("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
                    }
                    // The first argument is false here and true where WebRtcCallSession creates
                    // offers.
                    LocalSdpObserver localSdpObserver = new LocalSdpObserver(false, call);
                    WebRtcCallSession.executor.execute(new CreateAnswerTask(callSession, localSdpObserver, sdpConstraints));
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {

    }

    /**
     * A failed set is ignored: neither flag changes, queued candidates stay queued and no answer
     * is created.
     */
    @Override
    public void onSetFailure(String error) {

    }
}
