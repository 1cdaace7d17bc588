/*
 * Runs MeterHost's SDK against a simulated classic meter. The search test sends discovery
 * broadcasts and checks the search callback and the idle state. The link test connects to a bonded
 * device and takes the phone's socket through reflection. It reads each command packet from the
 * socket's output sink and answers by writing meter packets to its input feeder, then disconnects.
 * Callback results are collected and polled with waitFor.
 */
package com.dortano.handler;

import static com.dortano.ble.MeterProtocolTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dortano.Impl.SC_BlueToothCallBack;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CmdCallBack;
import com.dortano.Impl.SC_ModifyCodeSetCmdCallBack;
import com.dortano.Impl.SC_TimeSetCmdCallBack;
import com.dortano.domain.BlueToothInfo;
import com.dortano.e.ManufactureRequest;
import com.dortano.protocols.ProtocolVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host with a classic (RFCOMM) Weixin meter, forced by initSDK's isBLE false; the meter is
 * played by Robolectric's Bluetooth shadows and this test (the socket's far end).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicMeterTest {
    private static final String METER = "00:11:22:33:44:55";

    private MeterHost host;
    /**
     * A CopyOnWriteArrayList is used because callbacks add to it while waitFor conditions read it.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new MeterHost();
        host.sdk.initSDK(host.app, ProtocolVersion.WL_WEIXIN, false);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, including one that fails, so each host is closed.
        host.close();
    }

    @Test
    public void classicSearchReportsMeters() {
        host.sdk.searchBlueToothDevice(new SC_BlueToothSearchCallBack<BlueToothInfo>() {
            public void onBlueToothSeaching(BlueToothInfo info) {
                results.add(info);
            }
        });
        // The found broadcast is sent only once discovery has started.
        host.waitFor("discovery", () -> host.adapter.isDiscovering());

        BluetoothDevice meter = host.adapter.getRemoteDevice(METER);
        // The RSSI travels as a short extra, the type Android uses for EXTRA_RSSI, and the
        // callback reports it as -70.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, meter).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
        host.waitFor("the meter", () -> !results.isEmpty());
        assertEquals(meter, ((BlueToothInfo) results.get(0)).getDevice());
        assertEquals(-70, ((BlueToothInfo) results.get(0)).getRssi());

        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Only the discovery-finished broadcast ends the search: the SDK becomes idle and the
        // adapter stops discovering.
        host.waitFor("the search over", () -> host.sdk.isIdleState());
        assertFalse(host.adapter.isDiscovering());
    }

    /** Reads one packet the phone wrote to the meter and returns the meter frame in it. */
    private byte[] sentFrame(InputStream fromPhone) throws IOException {
        host.waitFor("a packet", () -> available(fromPhone) >= 4);
        byte[] head = new byte[4];
        fromPhone.read(head);
        // Bytes 2 and 3 hold the big-endian length of the whole packet, so length - 4 bytes remain
        // after head; a length of 30, for example, leaves 26.
        int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        host.waitFor("the packet", () -> available(fromPhone) >= length - 4);
        byte[] rest = new byte[length - 4];
        fromPhone.read(rest);
        // The first four of those bytes are the command and sequence; skipping them leaves only
        // the protobuf body to parse.
        byte[] f = ManufactureRequest.PARSER.parseFrom(Arrays.copyOfRange(rest, 4, rest.length)).getData().toByteArray();
        // The frame in the data field keeps two trailing bytes, which are dropped here so it can
        // be compared with frame.
        return Arrays.copyOf(f, f.length - 2);
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // -1 is below any count being waited for, so a failing stream leaves its wait unmet
            // instead of throwing.
            return -1;
        }
    }

    @Test
    public void meterAnswersCommandsOverTheLinkAndDisconnects() throws Exception {
        BluetoothDevice meter = host.adapter.getRemoteDevice(METER);
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        host.sdk.connectBlueTooth(meter, new SC_BlueToothCallBack() {
            public void onConnectFeedBack(int status) {
                results.add(status);
            }
        });
        host.waitFor("connected", () -> results.contains(16));
        assertEquals(Arrays.asList(3, 4), host.states.subList(host.states.size() - 2, host.states.size()));

        // classicConnection is a private static field of SN_MainHandler and socket is a field of
        // that object, so both are read through reflection.
        BluetoothSocket socket = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(SN_MainHandler.class, "classicConnection"), "socket");
        // Whatever the phone writes to the socket can be read from this stream.
        InputStream fromPhone = shadowOf(socket).getOutputStreamSink();

        host.sdk.setMCTime(new Date(124, 4, 17, 8, 30), new SC_TimeSetCmdCallBack() {
            public void onTimeSetCmdFeedback(Date date) {
                results.add(date);
            }
        });
        // The SDK sends the time without seconds.
        assertArrayEquals(frame(0x09, 0x00, 0x04, 0x06, 24, 5, 17, 8, 30), sentFrame(fromPhone));
        // The handler reads the meter's time from bytes 11 to 15 of its 0x07 frame.
        shadowOf(socket).getInputStreamFeeder().write(MeterHost.meterPacket(
                frame(0x10, 0x00, 0x04, 0x07, 0, 0, 0, 0, 0, 0, 0, 24, 4, 17, 8, 30)));
        host.waitFor("the time", () -> results.contains(new Date(124, 4, 17, 8, 30)));

        host.sdk.modifyCode((byte) 0x21, new SC_ModifyCodeSetCmdCallBack() {
            public void onModifyCodeCmdFeedback(byte code) {
                results.add(code);
            }
        });
        assertArrayEquals(frame(0x06, 0x00, 0x04, 0x09, 0x00, 0x21), sentFrame(fromPhone));
        // The meter echoes the same frame back, wrapped by meterPacket.
        shadowOf(socket).getInputStreamFeeder().write(MeterHost.meterPacket(frame(0x06, 0x00, 0x04, 0x09, 0x00, 0x21)));
        host.waitFor("the code", () -> results.contains((byte) 0x21));

        host.sdk.clearHistory(new SC_CmdCallBack() {
            public void onCmdFeedback(int status) {
                results.add("cleared " + status);
            }
        });
        assertArrayEquals(frame(0x06, 0x00, 0x04, 0x08, 0x00, 0x00), sentFrame(fromPhone));
        // The last body byte of the reply, 0x01, comes back as callback status 1.
        shadowOf(socket).getInputStreamFeeder().write(MeterHost.meterPacket(frame(0x06, 0x00, 0x04, 0x08, 0x00, 0x01)));
        host.waitFor("the clearing", () -> results.contains("cleared 1"));

        host.sdk.disconnectDevice();
        // disconnectDevice alone takes the state to 5; it reaches 0 only after the
        // ACL_DISCONNECTED broadcast.
        host.waitFor("disconnecting", () -> host.states.get(host.states.size() - 1) == 5);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        host.waitFor("disconnected", () -> host.states.get(host.states.size() - 1) == 0);
    }
}
