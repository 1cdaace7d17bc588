/*
 * Checks the mobile network type NetworkDeviceConfiguration reports for each subtype the
 * connectivity shadow marks as the active, connected mobile network. The type is read from the
 * first entry of the network list in the first report sent to its listener after tracking starts.
 * Each case builds its own configuration with a timer that never ticks and runs the main looper
 * once. It then stops tracking, so only the report from the start is read.
 */
package evlaria.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import evlaria.util.TimeUtil;

/** The mobile network type the device configuration reports when tracking starts. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDeviceConfigurationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportsTheMobileNetworkTypeTheDeviceIsOn() {
        assertEquals("HSDPA", reportedType(TelephonyManager.NETWORK_TYPE_HSDPA));
        assertEquals("HSUPA", reportedType(TelephonyManager.NETWORK_TYPE_HSUPA));
        assertEquals("LTE", reportedType(TelephonyManager.NETWORK_TYPE_LTE));
    }

    /**
     * Returns the network type string in the first report, and fails through an index error if no
     * report was made.
     */
    private String reportedType(int subtype) {
        TimeUtil.init(context);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED));
        List<JsonObject> reports = new ArrayList<>();
        // Register and unregister do nothing, so no tick callback ever runs and the timer adds no
        // further reports.
        TimerRegistrable timer = new TimerRegistrable() {
            @Override
            public void register(LooperThread.LooperThreadTickCallback callback) {
            }

            @Override
            public void unregister(LooperThread.LooperThreadTickCallback callback) {
            }
        };
        // The listener turns each reported configuration into JSON and collects the reports in the
        // order they arrive.
        NetworkDeviceConfiguration network = new NetworkDeviceConfiguration(context, configuration -> reports.add(configuration.toJson()), timer);
        network.startTracking(new Handler(Looper.getMainLooper()));
        // Idling runs the work startTracking posted to the main handler, so the first report has
        // been delivered before tracking stops.
        shadowOf(Looper.getMainLooper()).idle();
        network.stopTracking();
        return reports.get(0).getAsJsonArray("NETWORK_LIST").get(0).getAsJsonObject().get(NetworkDeviceConfiguration.NETWORK_TYPE).getAsString();
    }
}
