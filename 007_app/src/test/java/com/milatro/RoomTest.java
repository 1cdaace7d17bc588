/*
 * Exercises video rooms and one-to-one room calls with several connected clients. It joins a room
 * with a token from the server's room registry and follows members joining and leaving. It
 * publishes a local audio and video track, subscribes to it from another member, and sends room
 * messages. Calls ring, are answered and are ended. Room, track and call listeners turn each
 * callback into a text line, attaching the room or track where a test needs the object afterwards.
 * The last test connects the callee with connect's extra true argument and checks that ringing,
 * notifications and the widget's call map are cleared after the caller hangs up.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;
import com.milatro.widget.MilatroWidget;
import com.milatro.widget.RingtoneUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Video rooms and room calls: members, published and subscribed tracks and messages through the
 * signaling stand-in, media through the stand-in of WebRTC's native library.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RoomTest extends SdkTestSupport {

    /**
     * Only onConnected and onVideoTrackAdded attach objects; join and the track test take them
     * back with next.
     */
    static MilatroRoomListener listener(final Events events) {
        return new MilatroRoomListener() {
            @Override
            public void onConnected(MilatroRoom room) {
                events.add("room connected " + room.getId(), room);
            }

            @Override
            public void onDisconnected(MilatroRoom room) {
                events.add("room disconnected", null);
            }

            @Override
            public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
                events.add("joined " + participant.getUserId(), null);
            }

            @Override
            public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
                events.add("left " + participant.getUserId(), null);
            }

            @Override
            public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
                events.add("track added " + track.getUserId(), track);
            }

            @Override
            public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
                events.add("track removed " + track.getUserId(), null);
            }

            @Override
            public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant from) {
                // The message is rendered with JSONObject's toString, giving, for example, message
                // {"text":"hello room"} from alice.
                events.add("message " + message + " from " + from.getUserId(), null);
            }

            @Override
            public void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType) {
                events.add("notification " + mediaType, null);
            }

            @Override
            public void onError(MilatroRoom room, MilatroError error) {
                events.add("room error " + error.getCode(), null);
            }
        };
    }

    /**
     * Joining waits for the "room connected" line with this exact room id and returns the room
     * object attached to it.
     */
    MilatroRoom join(Events user, String roomId) {
        MilatroVideo.connect(user.client, server.rooms.roomToken(roomId), listener(user));
        user.await("room connected " + roomId);
        return user.next(MilatroRoom.class);
    }

    /**
     * The name prefix tells the publisher's and the subscriber's track lines apart, as "published
     * CONNECTED" and "remote CONNECTED".
     */
    static MilatroVideoTrack.Listener trackListener(final Events events, final String name) {
        return new MilatroVideoTrack.Listener() {
            @Override
            public void onMediaAvailable() {
                events.add(name + " media available", null);
            }

            @Override
            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                events.add(name + " " + state, null);
            }
        };
    }

    @Test
    public void participantsJoinAndLeave() {
        Events alice = connect("alice");
        Events bob = connect("bob");
        // Alice joins first, so she is the one who sees bob join; bob instead finds alice among
        // the room's participants.
        MilatroRoom aliceRoom = join(alice, "r1");
        MilatroRoom bobRoom = join(bob, "r1");
        assertEquals("joined bob", alice.await("joined"));
        assertEquals("alice", bobRoom.getParticipant("alice").getUserId());

        // Bob gets the leave status first and then his own disconnect, while alice sees "left
        // bob".
        bobRoom.leave(true, bob.status("leave"));
        assertEquals("leave ok", bob.await("leave"));
        bob.await("room disconnected");
        assertEquals("left bob", alice.await("left"));
    }

    @Test
    public void publishesSubscribesAndUnpublishesATrack() {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroRoom aliceRoom = join(alice, "r1");
        MilatroRoom bobRoom = join(bob, "r1");

        // Both audio and video are on, and the same options are passed to subscribe, so the remote
        // stream carries one track of each.
        MilatroVideoTrack.Options camera = new MilatroVideoTrack.Options();
        camera.audio(true);
        camera.video(true);
        MilatroVideoTrack local = MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), camera);
        local.setListener(trackListener(alice, "published"));
        aliceRoom.publish(local, alice.status("publish"));
        assertEquals("publish ok", alice.await("publish"));
        // The published track reaches CONNECTED before bob's "track added" line is checked.
        alice.await("published CONNECTED");

        assertEquals("track added alice", bob.await("track added"));
        MilatroVideoTrack remote = bob.next(MilatroVideoTrack.class);
        remote.setListener(trackListener(bob, "remote"));
        bobRoom.subscribe(remote, camera, bob.status("subscribe"));
        assertEquals("subscribe ok", bob.await("subscribe"));
        bob.await("remote media available");
        assertEquals(1, remote.mediaStream.audioTracks.size());
        assertEquals(1, remote.mediaStream.videoTracks.size());
        bob.await("remote CONNECTED");

        // Unsubscribing only ends bob's side; alice's unpublish is what raises "track removed
        // alice" for bob.
        bobRoom.unsubscribe(remote, bob.status("unsubscribe"));
        assertEquals("unsubscribe ok", bob.await("unsubscribe"));
        aliceRoom.unpublish(local, alice.status("unpublish"));
        assertEquals("unpublish ok", alice.await("unpublish"));
        assertEquals("track removed alice", bob.await("track removed"));
    }

    @Test
    public void sendsARoomMessage() throws Exception {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroRoom aliceRoom = join(alice, "r1");
        join(bob, "r1");
        aliceRoom.sendMessage(new JSONObject().put("text", "hello room"), alice.status("msg"));
        assertEquals("msg ok", alice.await("msg"));
        assertEquals("message {\"text\":\"hello room\"} from alice", bob.await("message"));
    }

    /**
     * Only states and error codes are recorded; the other arguments, such as the reason and SIP
     * fields, are dropped.
     */
    static MilatroCall2.MilatroCallListener callListener(final Events events) {
        return new MilatroCall2.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
                events.add("call2 " + state, null);
            }

            @Override
            public void onError(MilatroCall2 call, int code, String description) {
                events.add("call2 error " + code, null);
            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
                events.add("call2 other device " + state, null);
            }

            @Override
            public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
                events.add("call2 media " + state, null);
            }

            @Override
            public void onRemoteStream(MilatroCall2 call) {
                events.add("call2 remote stream", null);
            }

            @Override
            public void onVideoTrackAdded(MilatroVideoTrack track) {
                events.add("call2 track", null);
            }

            @Override
            public void onCallInfo(MilatroCall2 call, JSONObject info) {
                events.add("call2 info", null);
            }
        };
    }

    @Test
    public void roomCallIsAnsweredAndEnded() {
        Events alice = connect("alice");
        Events bob = connect("bob");
        MilatroCall2 outgoing = new MilatroCall2(alice.client, "alice", "bob");
        outgoing.setCallListener(callListener(alice));
        outgoing.makeCall();
        alice.await("call2 CALLING");

        // The incoming call reaches bob as an "incoming2 alice" line with the call attached,
        // recorded by what connect set up, since no call listener is set on bob yet.
        assertEquals("incoming2 alice", bob.await("incoming2"));
        MilatroCall2 incoming = bob.next(MilatroCall2.class);
        incoming.setCallListener(callListener(bob));
        incoming.answer(bob.status("answer"));
        assertEquals("answer ok", bob.await("answer"));
        // Alice's call moves to ANSWERED only after bob's answer has succeeded.
        alice.await("call2 ANSWERED");

        outgoing.hangup();
        bob.await("call2 ENDED");
    }

    /** The widget rings for a room call until the caller hangs up, and tells the app it ended. */
    @Test
    public void theWidgetStopsRingingWhenTheCallerHangsUp() {
        Events alice = connect("alice");
        // Bob connects with connect's extra true argument; unlike the test before, no call
        // listener is set on bob.
        Events bob = connect("bob", true);
        MilatroCall2 outgoing = new MilatroCall2(alice.client, "alice", "bob");
        outgoing.setCallListener(callListener(alice));
        outgoing.makeCall();
        // The test waits for RINGING instead of CALLING, so the ringtone check below runs once
        // bob's side is ringing.
        alice.await("call2 RINGING");
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(RingtoneUtils.getInstance(context).isRinging());

        outgoing.hangup();
        // This "call2 state" line is not in callListener's format, and bob has no call listener
        // here.
        bob.await("call2 state ENDED");
        assertFalse(RingtoneUtils.getInstance(context).isRinging());
        // After the hang-up, no notification is left showing and the widget holds no room call in
        // callMap2.
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(MilatroWidget.callMap2.isEmpty());
    }
}
