/*
 * Drives the SDK's main handler end to end under Robolectric. Each test initialises the handler
 * with a protocol version through MeterHost and connects a meter through the shadowed GATT client.
 * The meter's notifications are fed in 20-byte pieces, and the test checks callbacks, broadcast
 * states, stored records and cloud requests. The callbacks below collect results into
 * CopyOnWriteArrayLists, which tests poll with waitFor because results arrive asynchronously. The
 * helpers depend on order: init must bind the service before connect, and connect sets gatt and
 * notifying before notifyFromMeter can use them.
 */
package com.dortano.handler;

import static com.dortano.ble.MeterProtocolTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dortano.Impl.SC_BlueToothCallBack;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CurrentDataCallBack;
import com.dortano.Impl.SC_DataCallBack;
import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.bluetoothle.SN_BluetoothLeService;
import com.dortano.cloud.GlucoseRecord;
import com.dortano.cloud.SessionStore;
import com.dortano.d.AppKeys;
import com.dortano.domain.BloodSugarData;
import com.dortano.domain.BlueToothInfo;
import com.dortano.error.InitializationFailure;
import com.dortano.protocols.ProtocolVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host: an app that starts the SDK with initSDK and uses a BLE glucose meter, played
 * here by Robolectric's GATT shadows and this test (the meter's notifications).
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseMeterHostTest {
    /**
     * The standard Client Characteristic Configuration descriptor UUID. Every characteristic built
     * here carries one, so the SDK can switch on its notifications or indications.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private MeterHost host;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifying;
    /**
     * Values passed to onConnectFeedBack, in arrival order; connect waits until 16 shows up here.
     */
    private final List<Integer> feedback = new CopyOnWriteArrayList<>();
    private final List<BloodSugarData> readings = new CopyOnWriteArrayList<>();
    /**
     * Values from onStatusChange; the current-reading test expects exactly one entry, 3.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    private final SC_BlueToothCallBack connectCallBack = new SC_BlueToothCallBack() {
        public void onConnectFeedBack(int status) {
            feedback.add(status);
        }
    };
    private final SC_CurrentDataCallBack<BloodSugarData> dataCallBack = new SC_CurrentDataCallBack<BloodSugarData>() {
        public void onReceiveSucess(BloodSugarData data) {
            readings.add(data);
        }

        // Sync data is not checked by any test here, so it is dropped.
        public void onReceiveSyncData(BloodSugarData data) {
        }

        public void onStatusChange(int status) {
            statuses.add(status);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh MeterHost with a new service, cloud server and receiver. The SDK
        // itself comes from getBlueToothInstance, so it is shared across tests.
        host = new MeterHost();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the SDK, stops the parser and destroys the service and cloud, so the shared SDK
        // and static state start clean for the next test.
        host.close();
    }

    private void init(ProtocolVersion version) {
        host.sdk.initSDK(host.app, version);
        // Compares the connection singleton's IBle by identity with the instance the bound service
        // exposes, which holds only once binding has finished. Connecting any earlier could reach
        // the SDK before it has a BLE layer.
        host.waitFor("the service bound",
                () -> SN_BluetoothLeConnection.getBlueToothBleConnection().getIBle() == host.service.getBle());
    }

    private static BluetoothGattCharacteristic characteristic(String uuid16, int properties) {
        // Expands a 16-bit UUID into the Bluetooth base UUID; for example, "fec8" becomes
        // 0000fec8-0000-1000-8000-00805f9b34fb. Read and write permissions are set whatever the
        // properties are.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb"), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * Connects to a meter whose GATT service is as given, with the characteristic it notifies on;
     * the meter accepts the link and the SDK reports it connected.
     */
    private void connect(String address, String service, BluetoothGattCharacteristic... characteristics) {
        BluetoothDevice meter = host.adapter.getRemoteDevice(address);
        host.sdk.connectBlueTooth(meter, connectCallBack);
        // The shadow records a GATT client once the SDK calls connectGatt on the device; the first
        // one recorded is the SDK's.
        host.waitFor("a GATT client", () -> !shadowOf(meter).getBluetoothGatts().isEmpty());
        gatt = shadowOf(meter).getBluetoothGatts().get(0);
        BluetoothGattService s = new BluetoothGattService(
                UUID.fromString("0000" + service + "-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
            // Without this call, the shadow would not accept the SDK enabling notifications on
            // this characteristic.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        // The first characteristic given is the one the meter notifies on, so callers must list it
        // first; the Weixin meter lists fec8 before fec7.
        notifying = characteristics[0];
        // The service must be discoverable before the connection is reported, so the discovery the
        // SDK starts after connecting finds it.
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).notifyConnection(address);
        host.waitFor("connected", () -> feedback.contains(16));
    }

    private void connectWeixinMeter() {
        init(ProtocolVersion.WL_WEIXIN_BLE);
        // A Weixin-protocol meter: service fee7, indicating on fec8 and written to on fec7.
        connect("5C:F8:21:00:00:01", "fee7", characteristic("fec8", BluetoothGattCharacteristic.PROPERTY_INDICATE),
                characteristic("fec7", BluetoothGattCharacteristic.PROPERTY_WRITE));
    }

    /** The meter sends bytes as the stack delivers them: 20-byte notifications. */
    private void notifyFromMeter(byte[] bytes) {
        // Splits the bytes into chunks; a 45-byte packet, for example, goes as 20, 20 and 5 bytes.
        // Each chunk is set on the characteristic and then delivered through the callback the SDK
        // registered with the GATT client.
        for (int i = 0; i < bytes.length; i += 20) {
            notifying.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        }
    }

    @Test
    public void initSdkTakesTheHostKeysAndBindsTheBleService() {
        init(ProtocolVersion.WL_WEIXIN_BLE);
        // initSDK leaves the host's keys in AppKeys' static fields.
        assertEquals("host-access-key", AppKeys.accessKey);
        assertEquals("host-secret-key", AppKeys.secretKey);
        assertTrue(SN_MainHandler.isBleState());
        assertTrue(host.sdk.isBlueToothEnable());
        assertTrue(host.sdk.isIdleState());
    }

    @Test
    public void initSdkRunsWithoutThePhoneStatePermission() {
        // Takes back the READ_PHONE_STATE grant that MeterHost makes, so init must reach idle
        // without it.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        init(ProtocolVersion.WL_WEIXIN_BLE);
        assertTrue(host.sdk.isIdleState());
    }

    @Test
    public void initSdkFailsWhenTheManifestLacksTheService() {
        shadowOf(host.app.getPackageManager()).removeService(new ComponentName(host.app, SN_BluetoothLeService.class));
        // The failure is thrown from initSDK itself, so no waitFor is needed.
        assertThrows(InitializationFailure.class, () -> host.sdk.initSDK(host.app, ProtocolVersion.WL_WEIXIN_BLE));
    }

    @Test
    public void bleSearchReportsMeters() {
        init(ProtocolVersion.WL_WEIXIN_BLE);
        List<BlueToothInfo> found = new ArrayList<>();
        host.sdk.searchBlueToothDevice(new SC_BlueToothSearchCallBack<BlueToothInfo>() {
            public void onBlueToothSeaching(BlueToothInfo info) {
                found.add(info);
            }
        });
        // Waits until the SDK has registered an LE scan callback on the shadow adapter.
        host.waitFor("a scan", () -> !shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        assertTrue(host.sdk.isSearching());

        BluetoothDevice meter = host.adapter.getRemoteDevice("5C:F8:21:00:00:01");
        shadowOf(meter).setName("Meter");
        // getSingleLeScanCallback needs exactly one registered callback; it reports the meter with
        // RSSI -60 and an empty scan record.
        shadowOf(host.adapter).getSingleLeScanCallback().onLeScan(meter, -60, new byte[0]);
        host.waitFor("the meter", () -> !found.isEmpty());
        assertEquals(meter, found.get(0).getDevice());
        assertEquals("Meter", found.get(0).getName());
        assertEquals(-60, found.get(0).getRssi());

        host.sdk.stopSearch();
        // stopSearch unregisters the scan at once, but the state broadcasts still need the looper
        // run.
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        host.waitFor("idle", () -> host.states.get(host.states.size() - 1) == 0);
        assertTrue(host.states.contains(1));
    }

    @Test
    public void bleMeterConnectsAndDisconnects() {
        connectWeixinMeter();
        assertTrue(host.sdk.isConnected());
        // Earlier broadcasts from init may come first, so only the last two states are compared.
        assertEquals(Arrays.asList(3, 4), host.states.subList(host.states.size() - 2, host.states.size()));

        host.sdk.disconnectDevice();
        // Disconnecting must end with state 5 and close the GATT client.
        host.waitFor("disconnecting", () -> host.states.get(host.states.size() - 1) == 5);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void cancellingASearchLeavesTheConnectedMeterConnected() {
        connectWeixinMeter();
        host.sdk.cancelSearch();
        // Cancelling shows a toast even while connected; the link must survive, leaving the last
        // state at 4.
        host.waitFor("the cancel shown", () -> "取消搜索".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.sdk.isConnected());
        assertEquals(4, (int) host.states.get(host.states.size() - 1));
    }

    @Test
    public void currentReadingArrivesThroughTheConnection() {
        connectWeixinMeter();
        host.sdk.readCurrentTestData(dataCallBack);
        // The meter answers only after the request is written, so the answer cannot reach the SDK
        // before the SDK is waiting for it.
        host.waitFor("the request written", () -> shadowOf(gatt).getLatestWrittenBytes() != null);

        // 2024-05-17 08:30:15, 5.6 mmol/L, 23.5 degrees
        notifyFromMeter(MeterHost.meterPacket(
                frame(0x10, 0x00, 0x12, 0x04, 24, 5, 17, 8, 30, 15, 0x00, 0x38, 0, 0x00, 0xEB, 0x21)));
        host.waitFor("the reading", () -> !readings.isEmpty());
        assertEquals(5.6f, readings.get(0).getBloodSugarValue(), 0.001);
        assertEquals(new Date(124, 4, 17, 8, 30, 15), readings.get(0).getCreatTime());
        // Exactly one status change, 3, comes with a single current reading.
        assertEquals(Arrays.asList(3), statuses);
        // Each reading is also queued in SessionStore as not yet uploaded.
        host.waitFor("the reading stored", () -> SessionStore.getUnuploaded().size() == 1);
    }

    @Test
    public void historyIsStoredAndItsUploadRefusedBehindTheCloudAuth() {
        connectWeixinMeter();
        List<ArrayList<BloodSugarData>> delivered = new CopyOnWriteArrayList<>();
        // Records any history batch handed to the app; the test expects none.
        host.sdk.readHistoryDatas(new SC_DataCallBack<ArrayList<BloodSugarData>>() {
            public void onReceiveSucess(ArrayList<BloodSugarData> data, int all, int index) {
                delivered.add(data);
            }

            public void onStatusChange(int code) {
            }
        });
        // record 1 of 1: 2024-05-17 08:15:42, 6.5 mmol/L
        notifyFromMeter(MeterHost.meterPacket(
                frame(20, 0x00, 0x12, 0x05, 1, 0, 24, 5, 17, 8, 15, 42, 0x00, 0x41, 0, 0, 0, 0, 0, 0)));
        // The history record lands in SessionStore's unuploaded list before anything is delivered.
        host.waitFor("the record stored", () -> SessionStore.getUnuploaded().size() == 1);
        GlucoseRecord record = SessionStore.getUnuploaded().get(0);
        assertEquals("6.5", record.getBloodSugar());
        assertEquals(new Date(124, 4, 17, 8, 15, 42), record.getCreatTime());

        // Runs the looper for 300 ms so that a late upload or delivery would show up. Without this
        // wait, the absence checks below could pass only because nothing had run yet.
        host.settle(300);
        // No cloud auth: the app is not handed the records, no upload goes out without it, and they stay pending.
        assertTrue(host.cloud.received().stream().noneMatch(r -> r.startsWith("/SDK/v1/sendData")));
        assertTrue(delivered.isEmpty());
        assertEquals(1, SessionStore.getUnuploaded().size());
    }

    @Test
    public void wl1MeterAsksForCloudAuthWhichIsRefused() {
        init(ProtocolVersion.WL_1);
        // The data callback is registered before connecting, so readings the meter pushes on its
        // own reach it.
        host.sdk.registerReceiveBloodSugarData(dataCallBack);
        connect("00:0E:0B:00:00:02", "ffe0", characteristic("ffe1", BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));

        // The WL_1 meter sends the bare frame, not wrapped by meterPacket as the Weixin meter's
        // is.
        notifyFromMeter(frame(0x10, 0x00, 0x04, 0x04, 24, 5, 17, 8, 30, 15, 0x00, 0x38, 0, 0x00, 0xEB, 0x21));
        host.waitFor("the reading", () -> !readings.isEmpty());
        // Error status 16 is broadcast once the cloud refuses the SDK.
        host.waitFor("the refusal", () -> host.errors.contains(16));
        String auth = host.cloud.received().get(0);
        // The first cloud request must be the auth call, with the host's access key in its JSON
        // body.
        assertTrue(auth, auth.startsWith("/SDK/v1/getSDKAuth") && auth.contains("\"accessKey\":\"host-access-key\""));
        // The SDK drops the meter it may not serve.
        host.waitFor("disconnecting", () -> host.states.get(host.states.size() - 1) == 5);
        // A refused auth leaves no auth info stored.
        assertNull(SessionStore.getAuthInfo());
    }
}
