package evlaria.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import evlaria.BringgSDKClient;
import evlaria.driver.SdkHost;
import evlaria.location.activityDetection.ActivityRecognitionIntentService;
import evlaria.server.DriverApiServer;

/**
 * The SDK as the host app starts it ({@link SdkHost}: DriverSdkProvider.init, log-in, shift), with
 * the location permission granted as on a phone, and the device's side of location detection:
 * locations go in through the SDK's LocationManager (the fused client's callback), recognized
 * activities through Play services' intent. What the SDK reports is read from the server stand-in.
 */
public class LocationStack implements AutoCloseable {
    public final SdkHost host;
    public final BringgSDKClient client;

    public LocationStack(String configurationJson) throws Exception {
        grantLocation();
        host = new SdkHost(JsonParser.parseString(configurationJson).getAsJsonObject());
        host.onShift();
        client = host.client();
        recognize(DetectedActivity.STILL, 90);
    }

    /** The device's side for the SDK client another start built (the active customer's). */
    public LocationStack(BringgSDKClient client) {
        host = null;
        this.client = client;
    }

    /**
     * The given seconds later, the device reports a location the given meters north and east of a
     * point, 10 m accurate. The seconds pass on the wall clock the SDK reads the time from (it takes
     * no location from the future) as well as on the SDK's timers.
     */
    public Location moveTo(double lat, double lng, int metersNorth, int metersEast, int secondsLater) throws InterruptedException {
        Thread.sleep(secondsLater * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        return locate(lat, lng, metersNorth, metersEast, System.currentTimeMillis());
    }

    /** The device reports a location of the given time the given meters north and east of a point, 10 m accurate. */
    public Location locate(double lat, double lng, int metersNorth, int metersEast, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat + metersNorth / 111_000.0);
        location.setLongitude(lng + metersEast / (111_000.0 * Math.cos(Math.toRadians(lat))));
        location.setAccuracy(10f);
        location.setTime(time);
        client.locationManager.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        computed();
        shadowOf(Looper.getMainLooper()).idle();
        computed();
        return location;
    }

    /** Waits until the SDK's three computation threads are done with the work given them so far. */
    private void computed() {
        CyclicBarrier allFree = new CyclicBarrier(4);
        for (int i = 0; i < 3; i++) {
            client.getSdkExecutors().computation().execute(() -> awaitAll(allFree));
        }
        awaitAll(allFree);
    }

    private static void awaitAll(CyclicBarrier barrier) {
        try {
            barrier.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user grants the location permissions, as on a phone. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Play services recognized the driver's activity. */
    public static void recognize(int activity, int confidence) {
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(activity, confidence)),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, intent).handleIntent();
    }

    /** The bodies the SDK posted to the API path (e.g. "/user/got_home"), in order. */
    public List<JsonObject> posted(String path) {
        List<JsonObject> bodies = new ArrayList<>();
        for (DriverApiServer.Received received : host.server.received()) {
            if (received.method.equals("POST") && received.path.equals("/api" + path)) {
                bodies.add(JsonParser.parseString(received.body).getAsJsonObject());
            }
        }
        return bodies;
    }

    @Override
    public void close() throws Exception {
        if (host != null) host.close();
    }
}
