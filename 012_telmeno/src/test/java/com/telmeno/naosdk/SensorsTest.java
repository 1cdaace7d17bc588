/*
 * Runs the SDK's sensors under Robolectric behind a started beacon proximity handle and reads what
 * each one feeds the engine. The setup adds an accelerometer and a magnetometer, grants Bluetooth
 * and fine-location permissions and switches Bluetooth on. It then installs a logger that records
 * the Wifi and BLE counts, waits for the Wifi and OS location sensor threads, and starts the
 * handle. Each data test pushes a shadowed event in and decodes the engine's last byte record for
 * that sensor type with a DataInputStream. Other tests drive the factory's Wifi sensor through
 * resets, repeated starts, optimization and mobile-data watching, and check two OS location
 * sensors apart.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telmeno.models.BleMeasurement;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOBeaconProximityHandle;
import com.telmeno.naosdk.managers.NaoServiceHolder;
import com.telmeno.sensors.OsLocationSensor;
import com.telmeno.sensors.WifiSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A registered client makes the engine run the sensors, and each sensor feeds its data to the
 * engine's observer.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest extends HostSupport {

    /**
     * These shadow-made sensors are added to the SensorManager in the setup, so the MEMS sensor
     * finds both.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * Stays -1 until the logger reports a count, so a later check for 2 or 1 shows that a
     * notification came.
     */
    private int wifiCount = -1;
    private int bleCount = -1;
    private NAOBeaconProximityHandle handle;

    @Before
    public void startClient() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // sensorsListener records requests such as "ble on?" into events.
        handle = new NAOBeaconProximityHandle(app, HostService.class, "emulator", null, sensorsListener);
        // Only the two count callbacks record anything; BLE measurement arrays are ignored.
        NaoServiceHolder.getInstance().setLoggerListener(new LoggerNaoLocationListener() {
            public void onNewNativeBleListArray(BleMeasurement measurement) { }
            public void NotifyWifiAPsNumberUpdate(int count) { wifiCount = count; }
            public void NotifyBleBeaconsNumberUpdate(int count) { bleCount = count; }
        });
        // The sensor threads set up their loopers first (a start before that is lost).
        Object factory = NaoServiceHolder.getInstance().getSensorFactory();
        // Polls, through the factory's sensor fields, until both handlers are set, for up to 5 s.
        assertTrue(await(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(factory, "wifiSensor"), "handler") != null
                && ReflectionHelpers.getField(ReflectionHelpers.getField(factory, "locosSensor"), "handler") != null, 5000));
        assertTrue(handle.start());
    }

    @After
    public void stopClient() {
        // Stops the client so its sensors are not left running into the next test.
        handle.stop();
    }

    private byte[] data(TSENSORTYPE type) {
        // Null until data of that type has reached the engine, which the LOCOS and Wifi waits rely
        // on.
        return engine().getLastData(type);
    }

    @Test
    public void memsAndMagnetometerFeedMemsBatches() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Three events at t, t + 0.5 s and t + 1.2 s, in nanoseconds, end up in one batch, as the
        // count of 3 below shows.
        long t = 1_000_000_000L;
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.80665f}).setTimestamp(t).build());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {20f, -5f, 40f}).setTimestamp(t + 500_000_000L).build());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.80665f}).setTimestamp(t + 1_200_000_000L).build());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data(TSENSORTYPE.MEMS)));
        // Flags mark the absent kinds: accelerometer, gravity and magnetometer are present.
        assertEquals(0x18, in.readByte());
        assertEquals(3, in.readShort());
        in.readLong();
        // 9.80665 m/s² is 1 g, so at a scale of 10^7 per g the Z value reads -10000000; X and Y
        // are 0.
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(-10000000, in.readInt()); // accZ in g, negated
        // The skip lands on the magnetometer X of the second sample, whose 20 reads back as
        // 200000000, the same factor of 10^7.
        in.skipBytes(12 * 4 + 6 * 2 + 8 + 6 * 4);
        assertEquals(200000000, in.readInt()); // magX of the second sample
    }

    @Test
    public void osLocationFeedsLocationReadings() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation reaches only listeners that are already registered, so this waits up to
        // 5 s for the sensor to ask for GPS updates.
        assertTrue(await(() -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8582);
        location.setLongitude(2.2945);
        location.setAccuracy(5f);
        shadowOf(manager).simulateLocation(location);
        // The reading reaches the engine asynchronously, so it is polled for up to 3 s.
        assertTrue(await(() -> data(TSENSORTYPE.LOCOS) != null, 3000));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data(TSENSORTYPE.LOCOS)));
        in.readLong();
        // After the timestamp comes a block whose length is the short before it; skipping it leads
        // to the coordinates.
        in.skipBytes(in.readShort());
        // 48.8582 and 2.2945 scaled by 10^6 give 48858200 and 2294500.
        assertEquals(48858200, in.readInt());
        assertEquals(2294500, in.readInt());
        // This int is not checked; the 5 m of accuracy read below is 5 × 4 = 20 quarter metres.
        in.readInt();
        assertEquals(20, in.readShort()); // accuracy in quarter metres
    }

    @Test
    public void wifiScansFeedMeasurements() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two access points are staged in the shadow for the sensor to read when it handles the
        // broadcast.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "[WPA2-PSK]", -55, 2437),
                ShadowScanResult.newInstance("Guest", "00:11:22:33:44:66", "", -70, 5240)));
        // Results are delivered once the scan delay (1 s of the clock) after a scan request has
        // passed; the host's clock moves on meanwhile.
        assertTrue(await(() -> {
            // Each pass moves the main looper's clock by 200 ms and sends the broadcast again, so
            // after about five passes the 1 s delay has passed and a broadcast is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return data(TSENSORTYPE.WIFI) != null;
        }, 5000));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data(TSENSORTYPE.WIFI)));
        in.readLong();
        // The record counts both access points, and each BSSID follows as 12 ASCII characters
        // without colons.
        assertEquals(2, in.readInt());
        assertEquals("001122334455", readAscii(in, 12));
        // The logger got the same count of 2.
        assertEquals(2, wifiCount);
    }

    @Test
    public void wifiResetsLeaveTheScannerRunningWithWifiOn() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The factory's Wifi sensor and its thread's handler are reached by reflection.
        WifiSensor sensor = ReflectionHelpers.getField(NaoServiceHolder.getInstance().getSensorFactory(), "wifiSensor");
        Handler handler = ReflectionHelpers.getField(sensor, "handler");
        // reset() acts once the scanner runs and idle is 0, set just after the running state.
        BooleanSupplier scanning = () -> sensor.isRunning() && (Integer) ReflectionHelpers.getField(sensor, "idle") == 0;
        assertTrue(await(scanning, 5000));

        // A reset that runs while Wifi is off, or that a scanner stop drops, leaves none pending.
        wifi.setWifiEnabled(false);
        sensor.reset();
        // awaitReset first lets the clock run until message 4 is gone, then waits for the thread
        // to finish the reset.
        awaitReset(handler);
        wifi.setWifiEnabled(true);
        sensor.reset();
        // With Wifi on, the reset is queued as message 4 before the stop that follows.
        assertTrue(handler.hasMessages(4));
        sensor.stop();
        assertTrue(await(() -> !sensor.isRunning(), 5000));
        // A start after the stop brings the scanner back to running with idle 0, which the next
        // reset needs.
        sensor.start();
        assertTrue(await(scanning, 5000));
        sensor.reset();
        assertTrue(handler.hasMessages(4));
        // The reset stops and starts the scanner again.
        awaitReset(handler);
        assertTrue(sensor.isRunning());

        // A reset for a mobile data drop switches Wifi off and on again.
        ReflectionHelpers.callInstanceMethod(sensor, "dataConnectivityReset");
        awaitReset(handler);
        // Once that reset has run, Wifi is enabled and the scanner is running again.
        assertTrue(wifi.isWifiEnabled());
        assertTrue(sensor.isRunning());
    }

    @Test
    public void aSecondWifiStartBeforeTheFirstRunsHoldsNoSecondWifiLock() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiSensor sensor = ReflectionHelpers.getField(NaoServiceHolder.getInstance().getSensorFactory(), "wifiSensor");
        Handler handler = ReflectionHelpers.getField(sensor, "handler");
        assertTrue(await(sensor::isRunning, 5000));
        // The sensor is stopped first, so that the two starts below begin from a stopped sensor.
        sensor.stop();
        assertTrue(await(() -> !sensor.isRunning(), 5000));

        // Two starts come while the sensor's thread is still busy, so both are queued.
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the sensor's thread on the latch, for up to 15 s, until countDown releases it
        // after both starts.
        handler.post(() -> {
            try {
                busy.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        sensor.start();
        sensor.start();
        busy.countDown();
        // awaitHandler returns once both queued starts have run.
        assertTrue(awaitHandler(handler, 15));
        assertTrue(sensor.isRunning());
        // Two starts still leave a single Wifi lock held, and the stop below brings the count to
        // zero.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        sensor.stop();
        assertTrue(await(() -> !sensor.isRunning(), 5000));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void wifiOptimizationEnablesTheSavedNetworksAgainOnStop() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        // A saved and enabled network, so the optimization has something to disable.
        int id = wifi.addNetwork(office);
        wifi.enableNetwork(id, false);
        WifiSensor sensor = ReflectionHelpers.getField(NaoServiceHolder.getInstance().getSensorFactory(), "wifiSensor");
        assertTrue(await(sensor::isRunning, 5000));

        sensor.setOptimization(true);
        // Switching the optimization on disables the saved network at once.
        assertFalse(shadowOf(wifi).isNetworkEnabled(id));
        // A stop switches the optimization off.
        sensor.stop();
        assertTrue(await(() -> !sensor.isRunning(), 5000));
        // The network stays configured, as the only entry, and is enabled again.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
    }

    @Test
    public void anOptimizingWifiSensorFollowsMobileDataOnlyWhileItRuns() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A sensor made with the optimization on watches mobile data from its creation.
        WifiSensor sensor = new WifiSensor(app, null, true);
        // Waits for the phone listener, which comes from the constructor and not from start.
        assertTrue(await(() -> shadowOf(phone).getListener() != null, 5000));
        // lastEventFlags is a private field of the shadow, read to see which events the listener
        // was registered for.
        assertEquals(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, (int) ReflectionHelpers.getField(shadowOf(phone), "lastEventFlags"));

        sensor.start();
        assertTrue(await(sensor::isRunning, 5000));
        sensor.stop();
        assertTrue(await(() -> !sensor.isRunning(), 5000));
        // Stopping registers with LISTEN_NONE, and the next start registers for the data
        // connection state again.
        assertEquals(PhoneStateListener.LISTEN_NONE, (int) ReflectionHelpers.getField(shadowOf(phone), "lastEventFlags"));
        sensor.start();
        assertTrue(await(sensor::isRunning, 5000));
        assertEquals(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, (int) ReflectionHelpers.getField(shadowOf(phone), "lastEventFlags"));
        sensor.stop();
        assertTrue(await(() -> !sensor.isRunning(), 5000));
    }

    /** Waits up to the given seconds until the Wifi sensor's thread has run what is queued before now. */
    private static boolean awaitHandler(Handler handler, long seconds) throws InterruptedException {
        // Handler messages run in order, so once this latch is counted down, everything queued
        // before it has run; false means the given seconds passed first.
        CountDownLatch ran = new CountDownLatch(1);
        handler.post(ran::countDown);
        return ran.await(seconds, TimeUnit.SECONDS);
    }

    /**
     * Waits until the Wifi sensor's queued reset (message 4) has run; a reset waits up to 5 s of
     * the clock after the last scan start.
     */
    private static void awaitReset(Handler handler) throws InterruptedException {
        assertTrue(await(() -> {
            // Each pass moves the clock by 500 ms, so the up to 5 s of clock that a reset waits
            // passes in about ten passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !handler.hasMessages(4);
        }, 5000));
        // Once message 4 is off the queue, this waits until the thread has run everything queued
        // before this point.
        assertTrue(awaitHandler(handler, 15));
    }

    @Test
    public void bleAdvertisementsFeedMeasurements() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The callback gets this record with an RSSI of -62; the asserts below read back its
        // magnitude, 62, and the name NAO1 spelled in the record.
        byte[] record = {2, 0x01, 0x06, 5, 0x09, 'N', 'A', 'O', '1', 2, 0x0A, (byte) 0xC5, 0};
        // The scan callback is called directly, so the data is read below without a wait.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -62, record);

        byte[] bytes = data(TSENSORTYPE.BLE);
        assertNotNull(bytes);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // The record starts with its own total length in bytes.
        assertEquals(bytes.length, in.readShort());
        assertEquals(1, in.readShort());
        in.readLong();
        assertEquals(4, in.readByte()); // rssi, address, name, TX power
        assertEquals(1, in.readByte());
        assertEquals(2, in.readShort());
        assertEquals(62, in.readShort());
        in.skipBytes(3);
        // The address follows as 17 ASCII characters, colons included, unlike the Wifi BSSIDs.
        assertEquals("AA:BB:CC:DD:EE:01", readAscii(in, 17));
        in.skipBytes(3);
        assertEquals("NAO1", readAscii(in, 4));
        // The logger saw one beacon.
        assertEquals(1, bleCount);
    }

    @Test
    public void eachOsLocationSensorStartsItsOwnUpdates() throws Exception {
        OsLocationSensor first = new OsLocationSensor(app, null);
        // The second sensor is made only after the first one's idle field reads 1.
        assertTrue(await(() -> (Integer) ReflectionHelpers.getField(first, "idle") == 1, 5000));
        OsLocationSensor second = new OsLocationSensor(app, null);
        assertTrue(await(() -> (Integer) ReflectionHelpers.getField(second, "idle") == 1, 5000));

        first.start();
        assertTrue(await(first::isRunning, 3000));
        // Starting the first sensor does not start the second.
        assertFalse(second.isRunning());
        first.stop();
    }

    private static String readAscii(DataInputStream in, int length) throws IOException {
        byte[] text = new byte[length];
        // readFully throws EOFException if fewer bytes remain, so a short record fails the test.
        in.readFully(text);
        return new String(text, StandardCharsets.US_ASCII);
    }
}
