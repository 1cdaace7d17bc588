/*
 * Widget tests run under Robolectric against the loopback server set up by SdkTestSupport. In each
 * call test, the callee connects with its client handed to MilatroWidget, while the caller drives
 * a MilatroCall or MilatroCall2 and awaits its state lines. The tests then check the posted
 * incoming-call notification, RingtoneUtils' ringing flag, the widget's static callMap or callMap2
 * and isInCall at each step of a call. The last test checks the request codes and permissions used
 * when asking for video and voice call permissions.
 */
package com.milatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.widget.Constant;
import com.milatro.widget.MilatroPermissions;
import com.milatro.widget.MilatroWidget;
import com.milatro.widget.PermissionsUtils;
import com.milatro.widget.RingtoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The call widget's pieces: rejecting a ringing call from its notification, an answered call or
 * room call that stops ringing, an ended call that leaves the next one ringing, and asking for the
 * call permissions.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WidgetTest extends SdkTestSupport {

    @Test
    public void anIncomingCallRingsAndItsNotificationRejectsIt() {
        Events alice = connect("alice");
        // Only bob is given to the widget, so his phone is the one that rings and shows the
        // notification.
        connect("bob", true);
        MilatroCall outgoing = new MilatroCall(alice.client, "alice", "bob");
        outgoing.setCallListener(CallTest.listener(alice));
        outgoing.makeCall();
        assertEquals("state RINGING Ringing", alice.await("state RINGING"));

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The incoming call has been posted under the widget's notification id by the time the
        // caller sees RINGING.
        assertNotNull(shadowOf(notifications).getNotification(Constant.INCOMING_CALL_NOTIFICATION_ID));
        assertTrue(RingtoneUtils.getInstance(context).isRinging());

        // Handled on this thread by RejectCallService; the caller then gets the BUSY line.
        tapReject();
        assertEquals("state BUSY Busy Here", alice.await("state BUSY"));
        assertFalse(RingtoneUtils.getInstance(context).isRinging());
        // A size of zero means no notification of any kind remains, not just the incoming-call
        // one.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(MilatroWidget.getInstance(context).isInCall());
    }

    @Test
    public void anAnsweredCallStopsRingingAndIsDroppedWhenTheCalleeHangsUp() throws InterruptedException {
        Events alice = connect("alice");
        connect("bob", true);
        MilatroCall outgoing = new MilatroCall(alice.client, "alice", "bob");
        outgoing.setCallListener(CallTest.listener(alice));
        outgoing.makeCall();
        alice.await("state RINGING");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(Constant.INCOMING_CALL_NOTIFICATION_ID));

        // The widget's map is keyed by call id, and the callee's incoming call is found under the
        // caller's id.
        MilatroCall incoming = MilatroWidget.callMap.get(outgoing.getCallId());
        incoming.answer(null);
        alice.await("media CONNECTED");
        // Stopping the ringtone and clearing the notification may still be pending when media
        // connects, so this checks every 20 ms for up to about 10 seconds and stops as soon as
        // both are done; the asserts below report it if they are not.
        for (int i = 0; i < 500 && (RingtoneUtils.getInstance(context).isRinging() || shadowOf(notifications).size() > 0); i++) {
            Thread.sleep(20);
        }
        assertFalse(RingtoneUtils.getInstance(context).isRinging());
        assertEquals(0, shadowOf(notifications).size());
        // Once answered, the call stays in the map as the same object, and the widget counts as in
        // a call.
        assertSame(incoming, MilatroWidget.callMap.get(incoming.getCallId()));
        assertTrue(MilatroWidget.getInstance(context).isInCall());

        incoming.hangup();
        assertEquals("state ENDED Ended", alice.await("state ENDED"));
        assertFalse(RingtoneUtils.getInstance(context).isRinging());
        assertEquals(0, shadowOf(notifications).size());
        // Hanging up removes the call from the map, which is what turns isInCall false.
        assertNull(MilatroWidget.callMap.get(incoming.getCallId()));
        assertFalse(MilatroWidget.getInstance(context).isInCall());
    }

    @Test
    public void anAnsweredRoomCallStopsRingingAndIsDroppedWhenTheCalleeHangsUp() {
        Events alice = connect("alice");
        connect("bob", true);
        MilatroCall2 outgoing = new MilatroCall2(alice.client, "alice", "bob");
        outgoing.setCallListener(RoomTest.callListener(alice));
        outgoing.makeCall();
        alice.await("call2 RINGING");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(Constant.INCOMING_CALL_NOTIFICATION_ID));

        // Room calls are kept in callMap2 rather than callMap, again under the caller's call id.
        MilatroCall2 incoming = MilatroWidget.callMap2.get(outgoing.getCallId());
        incoming.answer(null);
        alice.await("call2 ANSWERED");
        // Unlike the one-to-one test, these are checked right after ANSWERED, without a wait loop.
        assertFalse(RingtoneUtils.getInstance(context).isRinging());
        assertEquals(0, shadowOf(notifications).size());
        assertSame(incoming, MilatroWidget.callMap2.get(incoming.getCallId()));
        assertTrue(MilatroWidget.getInstance(context).isInCall());

        incoming.hangup();
        alice.await("call2 ENDED");
        assertNull(MilatroWidget.callMap2.get(incoming.getCallId()));
        assertFalse(MilatroWidget.getInstance(context).isInCall());
    }

    /** Hanging up a call that already ended leaves the next incoming call ringing. */
    @Test
    public void anEndedCallHungUpAgainLeavesTheNextCallRinging() {
        Events rin = connect("rin");
        Events tai = connect("tai");
        Events vera = connect("vera", true);
        MilatroCall first = new MilatroCall(rin.client, "rin", "vera");
        first.setCallListener(CallTest.listener(rin));
        first.makeCall();
        rin.await("state RINGING");
        // Taken from the map while the first call is still ringing; after it ends, this object is
        // no longer the widget's current call.
        MilatroCall ended = MilatroWidget.callMap.get(first.getCallId());
        first.hangup();
        // Vera's own listener gives "call state ENDED", so the first call has ended on her side
        // before the second one starts.
        vera.await("call state ENDED");
        MilatroCall second = new MilatroCall(tai.client, "tai", "vera");
        second.setCallListener(CallTest.listener(tai));
        second.makeCall();
        tai.await("state RINGING");

        // This second hangup targets the call that already ended; ringing, the notification,
        // isInCall and the second call's map entry must all remain.
        ended.hangup();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(RingtoneUtils.getInstance(context).isRinging());
        assertNotNull(shadowOf(notifications).getNotification(Constant.INCOMING_CALL_NOTIFICATION_ID));
        assertTrue(MilatroWidget.getInstance(context).isInCall());
        assertNotNull(MilatroWidget.callMap.get(second.getCallId()));
    }

    @Test
    public void asksForTheCallPermissions() {
        // setup takes the activity through create, start and resume, so it can request
        // permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MilatroPermissions(activity).requestVideoCallPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Video call permissions use request code 1, voice call permissions code 2.
        assertEquals(1, request.requestCode);
        assertArrayEquals(PermissionsUtils.PERMISSION_VIDEO_CALL_ANDROID_12, request.requestedPermissions);

        new MilatroPermissions(activity).requestVoiceCallPermission();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
