package com.milatro.example;

import com.milatro.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Example host app, run under Robolectric: starts the signaling stand-in, creates
 * MilatroClient(appContext) for two users, connects them and lets them talk.
 * Run: mvn -q -pl 007_app -am verify -Dtest=MilatroExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MilatroExampleHost extends SdkTestSupport {

    @Test
    public void run() throws Exception {
        Events alice = connect("alice");
        Events bob = connect("bob");
        System.out.println("alice and bob connected to localhost:" + port);

        alice.client.sendCustomMessage("bob", new JSONObject().put("text", "hi bob"), alice.status("custom"));
        System.out.println("alice: " + alice.await("custom"));
        System.out.println("bob:   " + bob.await("custom"));
    }
}
