/*
 * Drives the meter protocol end to end under Robolectric. Bytes fed to the frame parser must
 * produce handler messages and stored readings. Commands queued in MeterCommand's send buffer are
 * unwrapped from their packet and protobuf layers and compared with frames built by frame. setUp
 * resets the shared static state: version, modes, message sink, store, device and buffer pointers.
 */
package com.dortano.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dortano.cloud.GlucoseRecord;
import com.dortano.cloud.SessionStore;
import com.dortano.d.AppKeys;
import com.dortano.d.DeviceState;
import com.dortano.domain.BloodSugarData;
import com.dortano.e.DeviceCommand;
import com.dortano.e.ManufactureRequest;
import com.dortano.e.ServiceType;
import com.dortano.e.SessionEnvelope;
import com.dortano.handler.ErrorReporter;
import com.dortano.protocols.ProtocolVersion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MeterProtocolTest {
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppKeys.protocolVersion = ProtocolVersion.WL_WEIXIN;
        AppKeys.connectMode = 0;
        AppKeys.authMode = 0;
        System.setProperty("dortano.cloud.url", "http://127.0.0.1:1");
        // Each message is copied with Message.obtain because the looper recycles the original once
        // handleMessage returns.
        ErrorReporter.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        SessionStore.init(RuntimeEnvironment.getApplication());
        // Saved records take this device's address, so a device is set before any reading is
        // stored.
        DeviceState.updateState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5C:F8:21:00:00:01"), -10, false);
        // sent() copies from bufferStart to sendPointer, so both start at zero to give an empty
        // queue.
        MeterCommand.sendPointer = MeterCommand.bufferStart = 0;
    }

    /** A meter frame: "SN", the body (its first byte is its length), the body's checksum. */
    public static byte[] frame(int... body) {
        // The array is three bytes longer than the body, for 'S', 'N' and the checksum. The
        // checksum starts at zero and adds each body byte, wrapping as a byte: for the body 06 00
        // 04 09 00 21 it comes to 0x34.
        byte[] f = new byte[body.length + 3];
        f[0] = 'S';
        f[1] = 'N';
        for (int i = 0; i < body.length; i++) {
            f[2 + i] = (byte) body[i];
            f[f.length - 1] += (byte) body[i];
        }
        return f;
    }

    private void feed(byte[] bytes) {
        // Bytes go straight to ResponseCommand.parse, the bare-frame parser that ParserFactory
        // gives WL_1, whatever protocolVersion says. Idling the main looper then delivers whatever
        // the parser posted.
        for (byte b : bytes) {
            ResponseCommand.parse(b);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message message(int what) {
        for (Message m : messages) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void currentReadingIsParsedAndACorruptChecksumRejected() {
        // 2024-05-17 08:30:15, 5.6 mmol/L, temperature 23.5, code 0x21
        byte[] good = frame(0x10, 0x00, 0x04, 0x04, 24, 5, 17, 8, 30, 15, 0x00, 0x38, 0, 0x00, 0xEB, 0x21);
        byte[] bad = good.clone();
        // Raising the checksum by one leaves the body intact, so only the checksum check can
        // reject this frame.
        bad[bad.length - 1]++;

        feed(bad);
        assertEquals(null, message(0x2006));

        feed(good);
        BloodSugarData data = (BloodSugarData) message(0x2006).getData().getSerializable("msgarg");
        // The value bytes 0x00 0x38 are 56 tenths, or 5.6; the temperature bytes 0x00 0xEB are 235
        // tenths, or 23.5.
        assertEquals(5.6f, data.getBloodSugarValue(), 0.001);
        assertEquals(23.5f, data.getTemperature(), 0.001);
        assertEquals(0x21, data.getCode());
        // Date's deprecated constructor counts years from 1900 and months from zero.
        assertEquals(new Date(124, 4, 17, 8, 30, 15), data.getCreatTime());
        // Stored for upload as a live reading.
        assertEquals("-1", SessionStore.getUnuploaded().get(0).getHistory());
    }

    @Test
    public void longCurrentReadingKeepsItsResultCode() {
        // The 18-byte form: 2024-05-17 08:30:15, 5.6 mmol/L, 23.5 degrees, result code 0x21 last
        feed(frame(0x12, 0x00, 0x04, 0x04, 24, 5, 17, 8, 30, 15, 0x00, 0x38, 0, 0x00, 0xEB, 0, 0, 0x21));
        // The first body byte, 0x12, gives the 18-byte length. The code is read from the last
        // byte, after the two extra zero bytes.
        BloodSugarData data = (BloodSugarData) message(0x2006).getData().getSerializable("msgarg");
        assertEquals(5.6f, data.getBloodSugarValue(), 0.001);
        assertEquals(0x21, data.getCode());
    }

    @Test
    public void wl1MeterAddressPicksTheWl1Protocol() {
        assertEquals(ProtocolVersion.WL_1, ProtocolVersion.parseMacAddress("00:0e:0b:00:00:02"));
    }

    @Test
    public void historyRecordsAreParsedAndStored() {
        // 2 records in packet 1 of 1: 6.5 and 12.0 mmol/L
        feed(frame(23, 0x00, 0x04, 0x05, 1, 1, 2,
                24, 5, 17, 8, 15, 0x00, 0x41, 0,
                24, 5, 18, 21, 40, 0x00, 0x78, 0));

        ArrayList<GlucoseRecord> stored = SessionStore.getUnuploaded();
        // The body length of 23 is the 7 leading bytes plus two 8-byte records. 0x41 is 65 tenths,
        // or 6.5, and 0x78 is 120 tenths, or 12.0. Records keep packet order and are stored with
        // history "1".
        assertEquals(2, stored.size());
        assertEquals("6.5", stored.get(0).getBloodSugar());
        assertEquals(new Date(124, 4, 17, 8, 15), stored.get(0).getCreatTime());
        assertEquals("12.0", stored.get(1).getBloodSugar());
        assertEquals(new Date(124, 4, 18, 21, 40), stored.get(1).getCreatTime());
        assertEquals("1", stored.get(1).getHistory());
    }

    /** Takes what was queued for the meter since the last call. */
    private static byte[] sent() {
        byte[] out = Arrays.copyOfRange(MeterCommand.sendBuffer, MeterCommand.bufferStart, MeterCommand.sendPointer);
        MeterCommand.bufferStart = MeterCommand.sendPointer;
        return out;
    }

    /** Checks the 8-byte packet header and returns the body. */
    private static byte[] packetBody(byte[] packet, int command, int sequence) {
        assertEquals((byte) 0xFE, packet[0]);
        assertEquals(1, packet[1]);
        // Bytes 2 and 3 hold the big-endian length of the whole packet, header included; bytes 4
        // and 5 hold the command and bytes 6 and 7 the sequence, both big-endian.
        assertEquals(packet.length, ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
        assertEquals(command, ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF));
        assertEquals(sequence, ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF));
        return Arrays.copyOfRange(packet, 8, packet.length);
    }

    /** A meter command as sent: the frame in a ReportBytes packet; the frame keeps two zero bytes at its end. */
    private static byte[] sentFrame() throws Exception {
        // ('u' << 8) | '1' is 0x7531, so a meter command must arrive as command 30001 with
        // sequence 0.
        ManufactureRequest report = ManufactureRequest.PARSER.parseFrom(packetBody(sent(), ('u' << 8) | '1', 0));
        assertEquals(ServiceType.EDDT_manufatureSvr, report.getServiceType());
        byte[] f = report.getData().toByteArray();
        // The OR of the two trailing bytes is zero only when both are zero.
        assertEquals(0, f[f.length - 1] | f[f.length - 2]);
        return Arrays.copyOf(f, f.length - 2);
    }

    @Test
    public void meterCommandsAreBuiltAsTheProtocolSays() throws Exception {
        MeterCommand.sendSetTime(new Date(124, 4, 17, 8, 30, 59));
        // Seconds are not sent: the body stops at the minute, and its first byte, 0x09, counts its
        // nine bytes.
        assertArrayEquals(frame(0x09, 0x00, 0x04, 0x06, 24, 5, 17, 8, 30), sentFrame());
        MeterCommand.modifyCorrectionCode((byte) 0x21);
        assertArrayEquals(frame(0x06, 0x00, 0x04, 0x09, 0x00, 0x21), sentFrame());
        MeterCommand.requestHistoryResult();
        assertArrayEquals(frame(0x06, 0x00, 0x04, 0x05, 0x00, 0x00), sentFrame());
        MeterCommand.clearHistoryData();
        assertArrayEquals(frame(0x06, 0x00, 0x04, 0x08, 0x00, 0x00), sentFrame());

        // WL_WEIXIN_BLE meters take protocol version 0x0012.
        AppKeys.protocolVersion = ProtocolVersion.WL_WEIXIN_BLE;
        MeterCommand.requestCurrentResult();
        // The third and fourth body bytes carry the protocol version: 0x0004 for WL_WEIXIN and
        // 0x0012 here.
        assertArrayEquals(frame(0x06, 0x00, 0x12, 0x04, 0x00, 0x00), sentFrame());

        shadowOf(Looper.getMainLooper()).idle();
        // Five messages follow the five commands. The second holds the correction-code command's
        // body under "msgbuf", that is, the frame without "SN" and the checksum.
        assertEquals(5, messages.size());
        assertArrayEquals(new byte[] {0x06, 0x00, 0x04, 0x09, 0x00, 0x21}, messages.get(1).getData().getByteArray("msgbuf"));
    }

    @Test
    public void headerOnlyPacketIsAnswered() throws Exception {
        AppKeys.authMode = 1; // authorised: an auth request is answered at once
        // An auth request with no body: just the 8-byte header, sequence 7.
        for (byte b : new byte[] {(byte) 0xFE, 0x01, 0x00, 0x08, 0x27, 0x11, 0x00, 0x07}) {
            // A length of 0x0008 equals the header alone, so the parser must act when the eighth
            // byte arrives; 0x2711 is command 10001.
            ProtocolCommand.parse(b);
        }
        // The answer is sent as command 20001 and echoes sequence 7.
        assertTrue(SessionEnvelope.PARSER.parseFrom(packetBody(sent(), 20001, 7)).getHeader().hasCode());
    }

    @Test
    public void reportsAreFramedAndParseBack() throws Exception {
        byte[] resp = {1, 2, 3, 4};
        ReportSender.sendInitReport(resp, 7);
        // The init report goes out as command 20003 and carries the caller's sequence 7.
        DeviceCommand init = DeviceCommand.PARSER.parseFrom(packetBody(sent(), 20003, 7));
        CRC32 crc = new CRC32();
        crc.update(resp);
        assertEquals(0x1234, init.getControlBits());
        assertEquals(0x5678, init.getMagicNum());
        // CRC32 returns an unsigned 32-bit long; the int cast keeps its low 32 bits so it can be
        // compared with getMagicNumCrc.
        assertEquals((int) crc.getValue(), init.getMagicNumCrc());
        assertTrue(init.hasConfig());
        assertEquals(0, init.getConfig().getCode());

        ReportSender.sendAuthReport(8);
        // The auth report goes out as command 20001 with sequence 8, and carries a header with a
        // code and empty data.
        SessionEnvelope auth = SessionEnvelope.PARSER.parseFrom(packetBody(sent(), 20001, 8));
        assertTrue(auth.getHeader().hasCode());
        assertEquals(0, auth.getData().toByteArray().length);
    }
}
