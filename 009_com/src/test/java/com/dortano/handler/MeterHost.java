package com.dortano.handler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dortano.ble.ResponseCommand;
import com.dortano.bluetoothle.SN_BluetoothLeService;

import glucosecloud.GlucoseCloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The example host app's part under Robolectric: a phone with BLE, Bluetooth on and the phone-state
 * permission granted; Android's side of binding the SDK's service; the cloud (its stand-in on
 * loopback); and a receiver for what the SDK broadcasts. The manifest is the module's.
 */
class MeterHost {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter;
    final GlucoseCloudServer cloud;
    final SN_BluetoothLeService service;
    private final ServiceController<SN_BluetoothLeService> serviceController;
    final SN_MainHandler sdk;
    /** EXTRA_CONNECT_STATUS values in the order broadcast. */
    final List<Integer> states = new CopyOnWriteArrayList<>();
    /** EXTRA_ERROR_STATUS values in the order broadcast. */
    final List<Integer> errors = new CopyOnWriteArrayList<>();

    MeterHost() throws IOException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        serviceController = Robolectric.buildService(SN_BluetoothLeService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SN_BluetoothLeService.class), service.onBind(new Intent()));
        cloud = new GlucoseCloudServer(0);
        System.setProperty("dortano.cloud.url", cloud.url());
        IntentFilter filter = new IntentFilter(SN_MainHandler.ACTION_SN_CONNECTION_STATE_CHANGED);
        filter.addAction(SN_MainHandler.ACTION_SN_ERROR_STATE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SN_MainHandler.ACTION_SN_ERROR_STATE.equals(intent.getAction())) {
                    errors.add(intent.getIntExtra(SN_MainHandler.EXTRA_ERROR_STATUS, -1));
                } else {
                    states.add(intent.getIntExtra(SN_MainHandler.EXTRA_CONNECT_STATUS, -1));
                }
            }
        }, filter);
        sdk = SN_MainHandler.getBlueToothInstance();
    }

    /** Runs the main thread until the condition holds; fails after 8 s. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread for a while, for answers that may still come. */
    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    void close() throws InterruptedException {
        sdk.close();
        ResponseCommand.stopProcessing();
        Thread.sleep(50); // lets the parser loop see the stop before the next test starts one
        shadowOf(Looper.getMainLooper()).idle();
        serviceController.destroy();
        cloud.close();
    }

    /** A packet from the meter to the phone: a meter frame in a SendDataRequest (command 0x2712). */
    static byte[] meterPacket(byte[] frame) {
        byte[] envelope = new byte[frame.length + 6];
        envelope[0] = 0x0A; // field 1, the (empty) response header
        envelope[2] = 0x12; // field 2, the frame
        envelope[3] = (byte) frame.length;
        System.arraycopy(frame, 0, envelope, 4, frame.length);
        envelope[envelope.length - 2] = 0x18; // field 3, the data type
        int length = envelope.length + 8;
        byte[] packet = new byte[length];
        packet[0] = (byte) 0xFE;
        packet[1] = 0x01;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        packet[4] = 0x27;
        packet[5] = 0x12;
        System.arraycopy(envelope, 0, packet, 8, envelope.length);
        return packet;
    }
}
