/*
 * Tests PowerConnectionBroadcaster against the Robolectric application context by sending charger
 * broadcasts and recording each listener call. It registers twice and unregisters once, and
 * expects each broadcast sent while registered to arrive exactly once, and none to arrive after
 * the unregister. send idles the main looper after each broadcast, so delivery is complete before
 * the next step.
 */
package evlaria.location.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evlaria.receivers.PowerConnectionReceiver;

/** Charger broadcasts reach the listener while registered, and not after. */
@RunWith(RobolectricTestRunner.class)
public class PowerConnectionTest {

    @Test
    public void chargerBroadcastsReachTheListenerWhileRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        PowerConnectionBroadcaster broadcaster = new PowerConnectionBroadcaster(new PowerConnectionReceiver.PowerConnectionListener() {
            @Override
            public void onChargerConnected() {
                calls.add("connected");
            }

            @Override
            public void onChargerDisconnected() {
                calls.add("disconnected");
            }
        });

        broadcaster.registerPowerConnectionReceiver(context);
        // A second registration must not add a second receiver; if it did, each broadcast would
        // appear twice in calls.
        broadcaster.registerPowerConnectionReceiver(context);
        send(context, Intent.ACTION_POWER_CONNECTED);
        send(context, Intent.ACTION_POWER_DISCONNECTED);
        broadcaster.unregisterPowerConnectionReceiver(context);
        // After a single unregister nothing arrives, which also shows that the double registration
        // left only one receiver to remove.
        send(context, Intent.ACTION_POWER_CONNECTED);

        assertEquals(Arrays.asList("connected", "disconnected"), calls);
    }

    private static void send(Context context, String action) {
        context.sendBroadcast(new Intent(action));
        // Broadcast receivers run on the main looper, so idling it here delivers the broadcast
        // before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
