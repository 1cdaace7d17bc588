/*
 * Drives several clients through one signaling server inside a Robolectric JVM and checks each
 * call flow by the text lines their listeners record. Each test connects users, places a call and
 * waits on a user's Events for a line starting with given text. await returns the whole line,
 * which the assertions compare. connectedCall is the shared path to an answered call with media up
 * on both sides; later tests go on from it to hang up, hold, or send tones or info.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.milatro.call.MilatroCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * One-to-one calls between two app users: signalling through the stand-in server, media through
 * the stand-in of WebRTC's native library.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallTest extends SdkTestSupport {

    /** Records a call's events in the client's event lines. */
    public static MilatroCall.MilatroCallListener listener(final Events events) {
        // Each event becomes one line whose first words are what the tests wait for. For example,
        // state RINGING with reason Ringing reads "state RINGING Ringing".
        return new MilatroCall.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
                events.add("state " + state + " " + reason, null);
            }

            @Override
            public void onError(MilatroCall call, int code, String description) {
                events.add("call error " + code + " " + description, null);
            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
                events.add("other device " + state, null);
            }

            @Override
            public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
                events.add("media " + state, null);
            }

            @Override
            public void onLocalStream(MilatroCall call) {
                events.add("local stream", null);
            }

            @Override
            public void onRemoteStream(MilatroCall call) {
                // Records the remote audio track count, so a line such as "remote stream 1" shows
                // whether sound arrived.
                events.add("remote stream " + call.getRemoteStream().audioTracks.size(), null);
            }

            @Override
            public void onCallInfo(MilatroCall call, JSONObject info) {
                events.add("info " + info, null);
            }
        };
    }

    /** alice calls bob, bob's phone rings and he answers: both sides' media connect. */
    public static MilatroCall[] connectedCall(Events alice, Events bob, boolean video) {
        MilatroCall outgoing = new MilatroCall(alice.client, "alice", "bob");
        outgoing.setVideoCall(video);
        outgoing.setCallListener(listener(alice));
        outgoing.makeCall();
        alice.await("state CALLING");

        assertEquals("incoming alice", bob.await("incoming"));
        // next returns the call object bob's client delivered with its incoming line. His listener
        // is set before ringing so that his later media lines reach his events.
        MilatroCall incoming = bob.next(MilatroCall.class);
        incoming.setCallListener(listener(bob));
        // status gives a callback whose result lands in the same events under the given name, so
        // answer produces "answer ok".
        incoming.ringing(bob.status("ringing"));
        assertEquals("state RINGING Ringing", alice.await("state RINGING"));
        incoming.answer(bob.status("answer"));
        assertEquals("answer ok", bob.await("answer"));
        assertEquals("state ANSWERED Starting", alice.await("state ANSWERED"));

        // Both sides wait for media, so callers can read remote streams as soon as this returns.
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
        return new MilatroCall[]{outgoing, incoming};
    }

    @Test
    public void makesAndAnswersAVideoCallThenTheCallerHangsUp() throws InterruptedException {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroCall[] call = connectedCall(alice, bob, true);
        for (MilatroCall side : call) {
            assertTrue(side.isVideoCall());
            assertEquals(1, side.getRemoteStream().audioTracks.size());
            assertEquals(1, side.getRemoteStream().videoTracks.size());
        }

        // The caller hangs up and the callee sees ENDED with reason Ended.
        call[0].hangup();
        assertEquals("state ENDED Ended", bob.await("state ENDED"));
        // the call is released right after its listener is told
        for (int i = 0; i < 500 && !call[1].ended; i++) {
            Thread.sleep(20);
        }
        assertTrue(call[1].ended);
    }

    @Test
    public void aVideoCallOnPhonesWithoutACameraCarriesTheSound() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // With camera 0 removed, the video call still connects: each side receives one audio track
        // and no video track.
        shadowOf(cameras).removeCamera("0");
        Events alice = connect("alice");
        Events bob = connect("bob");
        for (MilatroCall side : connectedCall(alice, bob, true)) {
            assertEquals(1, side.getRemoteStream().audioTracks.size());
            assertEquals(0, side.getRemoteStream().videoTracks.size());
        }
    }

    @Test
    public void theCalleeEndsTheCall() {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroCall[] call = connectedCall(alice, bob, false);
        call[1].hangup();
        assertEquals("state ENDED Ended", alice.await("state ENDED"));
    }

    @Test
    public void rejectingReportsBusyToTheCaller() {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroCall outgoing = new MilatroCall(alice.client, "alice", "bob");
        outgoing.setCallListener(listener(alice));
        outgoing.makeCall();
        bob.await("incoming");
        bob.next(MilatroCall.class).reject();
        // A rejected call reaches the caller as BUSY, with the SIP reason text Busy Here.
        assertEquals("state BUSY Busy Here", alice.await("state BUSY"));
    }

    @Test
    public void holdDtmfAndCallInfo() throws Exception {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroCall[] call = connectedCall(alice, bob, false);
        call[0].hold(true, alice.status("hold"));
        assertEquals("hold ok", alice.await("hold"));
        // server.calls looks up the server's record of the call by id; held and dtmf show what the
        // server received.
        assertTrue(server.calls.call(call[0].getCallId()).held);

        call[0].sendDTMF("5", alice.status("dtmf"));
        assertEquals("dtmf ok", alice.await("dtmf"));
        assertEquals("[5]", server.calls.call(call[0].getCallId()).dtmf.toString());

        call[0].sendCallInfo(new JSONObject().put("note", "hi"), alice.status("info"));
        // Awaits the full text "info ok" because alice's call listener also writes lines starting
        // with "info " for call info it receives.
        assertEquals("info ok", alice.await("info ok"));
        // The callee gets the object as sent, written out by JSONObject.toString.
        assertEquals("info {\"note\":\"hi\"}", bob.await("info {"));
    }

    @Test
    public void callingAnOfflineUserFails() {
        Events alice = connect("alice");
        MilatroCall outgoing = new MilatroCall(alice.client, "alice", "nobody");
        outgoing.setCallListener(listener(alice));
        outgoing.makeCall();
        // Calling a user with no session fails through onError with code 4, not through a state
        // change.
        assertEquals("call error 4 From number not found.", alice.await("call error"));
    }

    @Test
    public void anAnswerOnAnotherDeviceEndsTheRinging() {
        Events alice = connect("alice");
        Events bob = connect("bob");
        // A second client connected as bob acts as bob's other device, and both clients ring.
        Events bobsTablet = connect("bob");
        MilatroCall outgoing = new MilatroCall(alice.client, "alice", "bob");
        outgoing.setCallListener(listener(alice));
        outgoing.makeCall();
        bob.await("incoming");
        bobsTablet.await("incoming");
        MilatroCall onTablet = bobsTablet.next(MilatroCall.class);
        onTablet.setCallListener(listener(bobsTablet));
        onTablet.ringing(bobsTablet.status("ringing"));
        bob.next(MilatroCall.class).answer(bob.status("answer"));
        assertEquals("answer ok", bob.await("answer"));
        // Answering on one client makes the other report the call through onHandledOnAnotherDevice
        // with state ANSWERED.
        assertEquals("other device ANSWERED", bobsTablet.await("other device"));
    }
}
