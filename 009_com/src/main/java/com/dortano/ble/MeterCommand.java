/*
 * Builds fixed-layout meter commands, wraps each in a frame and appends it to a static 10000-byte
 * ring buffer that ReportSender also writes into. Each public request method fills a contents
 * array whose byte 0 equals the command's length, bytes 1 and 2 a protocol-dependent version and
 * byte 3 the command code, then calls sendFrame. Only when that returns true are the contents
 * echoed through ErrorReporter with id 8192. Under WL_1 the frame is buffered as is; otherwise
 * ReportSender.encodeFrame wraps it first.
 */
package com.dortano.ble;

import com.dortano.cloud.CloudClient;
import com.dortano.cloud.SessionStore;
import com.dortano.d.AppKeys;
import com.dortano.handler.ErrorReporter;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.ByteUtils;

import java.util.Calendar;
import java.util.Date;

public enum MeterCommand {

    REQUEST_SN_VERSION(2, (byte) 0x00),         // 0x00
    REQUEST_SN_MODEL(2, (byte) 0xFB),           // 0xFB
    SEND_TIME_TO_SN(4, (byte) 0xEB),            // 0xEB

    HAND_CONNECT(8, (byte) 0x01),               // 0x01
    READ_CURRENT_RESULT(6, (byte) 0x04),        // 0x04
    READ_HISTORY_RESULT(6, (byte) 0x05),        // 0x05
    SETTING_TIME(9, (byte) 0x06),               // 0x06
    READ_MACHINEID(6, (byte) 0x07),             // 0x07
    CLEAR_HISTORY_DATAS(6, (byte) 0x08),        // 0x08
    MODIFY_CORRECTION_CODE(6, (byte) 0x09),     // 0x09
    SHUTDOWN_MACHINE(6, (byte) 0x0B),           // 0x0B
    SHUTDOWN_BLUETOOTH(6, (byte) 0x0C),           // 0x0C
    SEND_SYC_CMD(7, (byte) 0x0E),           // 0x0E

    VALID_COMMAND(255, (byte) 0xFF);              // 0xFF

    /**
     * Number of content bytes copied into a frame; sendFrame rejects values below 2, so
     * VALID_COMMAND's 255 needs at least 254 content bytes.
     */
    private final int length;
    private final byte code;

    MeterCommand(int length, byte code) {
        this.code = code;
        this.length = length;
    }

    /**
     * Ring buffer written by addSendBuffer; sendPointer is the next write index and wraps to the
     * start after index 9999.
     */
    public static byte[] sendBuffer = new byte[10000];
    public static int bufferStart = 0;
    public static int sendPointer = 0;

    public int getLength() {
        return length;
    }

    /**
     * Under WL_1 an unauthorized session triggers CloudClient.requestAuth before the frame is
     * built.
     */
    private static boolean sendFrame(MeterCommand command, byte[] contents) {
        if (AppKeys.protocolVersion == ProtocolVersion.WL_1 && !SessionStore.isAuthorized()) {
            CloudClient.requestAuth(null);
        }
        int length = command.getLength();

        if (contents == null) {
            contents = new byte[length - 1];
        }

        // Returns false, buffering nothing, when length is below 2 or contents holds fewer than
        // length - 1 bytes.
        if (contents == null || length < 2 || length > contents.length + 1) {
            return false;
        }

        // Frame is 'S', 'N', length content bytes, a checksum byte, then two bytes left zero; for
        // READ_CURRENT_RESULT (length 6) that is 11 bytes with the checksum at index 8.
        byte[] frame = new byte[length + 5];
        frame[0] = (byte) 'S';
        frame[1] = (byte) 'N';
        for (int i = 0; i < length; i++) {
            frame[2 + i] = contents[i];
        }
        frame[2 + length] = ByteUtils.checksum(frame, 2, length + 2);
        if (AppKeys.protocolVersion.equals(ProtocolVersion.WL_1)) {
            addSendBuffer(frame, frame.length);
        } else {
            byte[] packet = ReportSender.encodeFrame(frame);
            addSendBuffer(packet, packet.length);
        }
        return true;
    }

    public static void requestCurrentResult() {
        byte contents[] = new byte[6];
        contents[0] = 0x06;
        // Byte 0 (6) matches READ_CURRENT_RESULT's length and byte 3 (4) its code; bytes 4 and 5
        // stay zero.
        contents[1] = getVersionBytes()[0];
        contents[2] = getVersionBytes()[1];
        contents[3] = 4;
        contents[4] = 0;
        contents[5] = 0;
        if (sendFrame(READ_CURRENT_RESULT, contents)) {
            ErrorReporter.sendBytes(8192, contents);
        }
    }

    public static void requestHistoryResult() {

        byte contents[] = new byte[6];
        contents[0] = 0x06;
        contents[1] = getVersionBytes()[0];
        contents[2] = getVersionBytes()[1];
        contents[3] = (byte) 0x05;
        contents[4] = 0x00;
        contents[5] = 0x00;
        if (sendFrame(READ_HISTORY_RESULT, contents)) {
            ErrorReporter.sendBytes(8192, contents);
        }
    }

    /**
     * Sends the date with minute precision; seconds are dropped.
     */
    public static void sendSetTime(Date date) {
        byte contents[] = new byte[9];
        contents[0] = 0x09;
        contents[1] = getVersionBytes()[0];
        contents[2] = getVersionBytes()[1];
        contents[3] = (byte) 0x06;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Year is sent as one byte offset from 2000 and the month made 1-based, so year 2021
        // becomes 21 and Calendar month 2 becomes 3.
        contents[4] = (byte) ((year - 2000) & 0xFF);
        contents[5] = (byte) (month + 1);
        contents[6] = (byte) (day);
        contents[7] = (byte) hour;
        contents[8] = (byte) minute;

        System.out.println(contents[4] + "m:" + contents[5] + "D:" + contents[6] + "H:" + contents[7] + "M:" + contents[8]);
        if (sendFrame(SETTING_TIME, contents))
            ErrorReporter.sendBytes(8192, contents);
    }

    public static void sendSyncCommand(int value) {
        byte[] contents = new byte[7];
        contents[0] = (byte) 0x07;
        contents[1] = getVersionBytes()[0];
        contents[2] = getVersionBytes()[1];
        contents[3] = (byte) 0xE;
        // value is written big-endian in bytes 4 and 5, keeping only its low 16 bits: 0x1234 gives
        // 0x12, 0x34; byte 6 stays zero.
        contents[4] = (byte) ((value >> 8) & 0xFF);
        contents[5] = (byte) (value & 0xFF);
        contents[6] = 0;
        if (sendFrame(SEND_SYC_CMD, contents))
            ErrorReporter.sendBytes(8192, contents);
    }

    public static void clearHistoryData() {

        byte contents[] = new byte[6];
        contents[0] = (byte) 0x06;
        contents[1] = getVersionBytes()[0];
        contents[2] = getVersionBytes()[1];
        contents[3] = (byte) 0x08;
        contents[4] = 0x00;
        contents[5] = 0x00;
        if (sendFrame(CLEAR_HISTORY_DATAS, contents)) {
            ErrorReporter.sendBytes(8192, contents);
        }
    }

    public static void modifyCorrectionCode(byte ximaCode) {

        byte contents[] = new byte[6];
        contents[0] = (byte) 0x06;
        contents[1] = getVersionBytes()[0];
        contents[2] = getVersionBytes()[1];
        contents[3] = (byte) 0x09;
        contents[4] = 0x00;
        // The correction code travels in byte 5; byte 4 stays zero.
        contents[5] = ximaCode;
        if (sendFrame(MODIFY_CORRECTION_CODE, contents)) {
            ErrorReporter.sendBytes(8192, contents);
        }
    }

    /**
     * Appends bufferLen bytes of frame at sendPointer, splitting a copy that would pass index
     * 9999: with sendPointer 9990 and bufferLen 20, ten bytes land at 9990..9999, ten at 0..9, and
     * sendPointer becomes 10. sendPointer moves only after the copies return, so an exception
     * leaves it unchanged; the exception is printed with the pointer and length rather than
     * thrown.
     */
    public static void addSendBuffer(byte[] frame, int bufferLen) {
        try {
            if (sendPointer + bufferLen <= 10000) {
                System.arraycopy(frame, 0, sendBuffer, sendPointer, bufferLen);
                sendPointer = sendPointer + bufferLen;
            } else {
                int cpSecondLen = sendPointer + bufferLen - 10000;
                int cpFirstLen = bufferLen - cpSecondLen;
                System.arraycopy(frame, 0, sendBuffer, sendPointer, cpFirstLen);
                System.arraycopy(frame, cpFirstLen, sendBuffer, 0, cpSecondLen);
                sendPointer = cpSecondLen;
            }
        } catch (Exception e) {
            System.out.println("addSendBuffer Exception:" + e
                    + "\nsendAddPointer:" + sendPointer
                    + "\nbufferLen:" + bufferLen);
        }
    }

    /**
     * Returns a new boxed two-element array on each call; callers unbox index 0 and index 1 into
     * bytes 1 and 2 of their contents.
     */
    private static Byte[] getVersionBytes() {
        Byte[] buff = new Byte[2];

        //根据微信定义的协议的不同，对相应的协议版本写0x0004和0x0012
        if (AppKeys.protocolVersion == ProtocolVersion.WL_WEIXIN_BLE) {
            buff[0] = (byte) 0x00;
            buff[1] = (byte) 0x12;
        } else {
            buff[0] = (byte) 0x00;
            buff[1] = (byte) 0x04;
        }
        return buff;
    }
}
