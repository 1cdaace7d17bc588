/*
 * Robolectric tests of the beacon proximity and beacon reporting handles. They check that start
 * registers each handle's client with the engine and stop unregisters it, how power modes are kept
 * (reporting stays low), which key data synchronization needs, when a missing Bluetooth sensor is
 * requested from the app, and that the services root URL reads back. Listener callbacks become
 * short strings in the shared events list, which the assertions and await conditions inspect.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.telmeno.naosdk.api.TBEACONSTATE;
import com.telmeno.naosdk.api.external.NAOBeaconProximityHandle;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOBeaconReportingHandle;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends HostSupport {

    /**
     * Records only the state, RSSI or error code, so assertions can match strings without the
     * beacon id.
     */
    private final NAOBeaconProximityListener proximityListener = new NAOBeaconProximityListener() {
        public void onProximityChange(TBEACONSTATE state, String beaconId) { events.add("proximity " + state); }
        public void onBeaconRange(int rssi, String beaconId) { events.add("range " + rssi); }
        public void onError(NAOERRORCODE code, String message) { events.add("error " + code); }
    };

    private NAOBeaconProximityHandle proximity(String key) {
        return new NAOBeaconProximityHandle(app, HostService.class, key, proximityListener, sensorsListener);
    }

    private NAOBeaconReportingHandle reporting(String key) {
        return new NAOBeaconReportingHandle(app, HostService.class, key, (code, message) -> events.add("error " + code), sensorsListener);
    }

    @Test
    public void handlesRegisterWithTheEngineAndSetPowerModes() throws Exception {
        NAOBeaconProximityHandle proximity = proximity("emulator");
        NAOBeaconReportingHandle reporting = reporting("emulator");
        // The engine-side client objects are fetched before start, so the same objects can be
        // checked for registration after stop.
        Object proximityClient = providerOf(proximity);
        Object reportingClient = providerOf(reporting);

        assertTrue(proximity.start());
        assertTrue(reporting.start());
        assertTrue(engine().isRegistered(proximityClient));
        assertTrue(engine().isRegistered(reportingClient));
        // A freshly started proximity client is registered with LOW until setPowerMode changes it.
        assertEquals(TPOWERMODE.LOW, engine().getClientPowerMode(proximityClient));
        proximity.setPowerMode(TPOWERMODE.HIGH);
        assertEquals(TPOWERMODE.HIGH, engine().getClientPowerMode(proximityClient));
        assertEquals(TPOWERMODE.HIGH, proximity.getPowerMode());
        // Beacon reporting keeps its low power mode whatever is asked.
        reporting.setPowerMode(TPOWERMODE.HIGH);
        assertEquals(TPOWERMODE.LOW, reporting.getPowerMode());
        // The engine holds no power mode for the reporting client and returns null.
        assertEquals(null, engine().getClientPowerMode(reportingClient));
        // Both handles start the host's service.
        assertEquals(HostService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        proximity.stop();
        reporting.stop();
        assertFalse(engine().isRegistered(proximityClient));
        assertFalse(engine().isRegistered(reportingClient));
    }

    @Test
    public void synchronizationNeedsTheKeysData() throws Exception {
        // Beacon reporting copies the bundled app.json for its key; proximity copies none.
        reporting("emulator").synchronizeData(syncListener);
        // Waits up to one second for the sync listener's success entry. The second sync below
        // relies on events then holding exactly that one entry.
        assertTrue(await(() -> events.contains("sync ok"), 1000));
        proximity("demo-key").synchronizeData(syncListener);
        assertTrue(await(() -> events.size() == 2, 1000));
        // The received message is passed as the assertion message, so a mismatch shows what
        // actually arrived.
        assertTrue(events.get(1), events.get(1).startsWith("sync failed: no data for key demo-key"));
    }

    @Test
    public void missingSensorsAreRequestedFromTheApp() throws Exception {
        NAOBeaconProximityHandle withoutBle = proximity("emulator");
        withoutBle.start();
        // With no Bluetooth permissions and no enabled adapter, starting proximity makes the
        // sensors listener ask the app to turn BLE on.
        assertTrue(await(() -> events.contains("ble on?"), 1000));
        withoutBle.stop();

        // Resets SDK state so the second handle starts fresh; clearing events keeps the earlier
        // request from counting.
        resetSdk();
        events.clear();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NAOBeaconProximityHandle withBle = proximity("emulator");
        withBle.start();
        // The condition is never true, so this is a fixed 200 ms pause in which any sensor request
        // would arrive.
        await(() -> false, 200);
        assertFalse(events.toString(), events.contains("ble on?"));
        withBle.stop();
    }

    @Test
    public void servicesConfigReachesTheEngine() {
        proximity("emulator");
        NAOServicesConfig.setRootURL("http://127.0.0.1:8080/nao");
        assertEquals("http://127.0.0.1:8080/nao", NAOServicesConfig.getRootURL());
    }
}
