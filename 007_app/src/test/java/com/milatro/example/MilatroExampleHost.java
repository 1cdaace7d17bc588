package com.milatro.example;

import com.milatro.CallTest;
import com.milatro.SdkTestSupport;
import com.milatro.call.MilatroCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Example host app, run under Robolectric: starts the signaling stand-in, creates
 * MilatroClient(appContext) for two users, connects them and lets them talk, then has them make a
 * video call with the host's camera (each phone has one, as SdkTestSupport sets up); alice's app
 * gives its client and listener to the call widget, which rings for bob's call until she rejects it.
 * Run: mvn -q -pl 007_app -am verify -Dtest=MilatroExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MilatroExampleHost extends SdkTestSupport {

    @Test
    public void run() throws Exception {
        Events alice = connect("alice", true);
        Events bob = connect("bob");
        System.out.println("alice and bob connected to localhost:" + port);

        alice.client.sendCustomMessage("bob", new JSONObject().put("text", "hi bob"), alice.status("custom"));
        System.out.println("alice: " + alice.await("custom"));
        System.out.println("bob:   " + bob.await("custom"));

        MilatroCall[] video = CallTest.connectedCall(alice, bob, true);
        System.out.println("video call connected: alice receives " + tracks(video[0]) + ", bob receives " + tracks(video[1]));
        video[0].hangup();
        System.out.println("bob:   " + bob.await("state ENDED"));

        MilatroCall call = new MilatroCall(bob.client, "bob", "alice");
        call.setCallListener(CallTest.listener(bob));
        call.makeCall();
        System.out.println("bob:   " + bob.await("state RINGING") + ", alice's phone rings");
        tapReject();
        System.out.println("alice rejects it from the notification; bob: " + bob.await("state BUSY"));
    }

    static String tracks(MilatroCall call) {
        return call.getRemoteStream().audioTracks.size() + " audio and " + call.getRemoteStream().videoTracks.size() + " video track(s)";
    }
}
