/*
 * Sends two-byte glucose record requests through the ProtocolManager instance chosen by
 * AppKeys.protocolVersion and, after sendRequest returns true, echoes the bytes through
 * ErrorReporter with id 8192. All three public methods put 0x01 in byte 0 and differ only in byte
 * 1: 0x05 for the first record, 0x06 for the last, 0x01 for all.
 */
package com.dortano.ble;

import com.dortano.d.AppKeys;
import com.dortano.handler.ErrorReporter;
import com.dortano.protocols.ProtocolManager;
import com.dortano.protocols.gatt.ServiceType;

/**
 * Record requests sent through the protocol chosen by AppKeys.protocolVersion; the code field is
 * not read in this file.
 */
public enum RecordRequest {

    REQUEST_FIRST_RECORD(0x00),
    REQUEST_LASST_RECORD(0x01),
    REQUEST_ALL_RECORD(0x02),
    REQUEST_MC_BATTERY(0x03),
    VALID_COMMAND(0xFF);

    private final int code;

    RecordRequest(int code) {
        this.code = code;
    }

    /**
     * Hands contents unchanged to sendData for the given service type and returns true once that
     * call returns; the command argument is not read.
     */
    private static boolean sendRequest(RecordRequest command, byte[] contents, ServiceType type) {
        int length = contents.length;
        if (contents == null) {
            return false;
        }

        ProtocolManager.getInstance(AppKeys.protocolVersion).sendData(type, contents);

        return true;
    }

    public static void requestFirstRecord() {
        byte[] data = new byte[2];
        data[0] = (byte) 0x01;
        data[1] = (byte) 0x05;
        if (sendRequest(RecordRequest.REQUEST_FIRST_RECORD, data, ServiceType.GLUCOSE)) {
            ErrorReporter.sendBytes(8192, data);
        }
    }

    public static void requestLastRecord() {
        byte[] data = new byte[2];
        data[0] = (byte) 0x01;
        data[1] = (byte) 0x06;
        if (sendRequest(RecordRequest.REQUEST_LASST_RECORD, data, ServiceType.GLUCOSE)) {
            ErrorReporter.sendBytes(8192, data);
        }
    }

    public static void requestAllRecords() {
        byte[] data = new byte[2];
        data[0] = (byte) 0x01;
        data[1] = (byte) 0x01;
        if (sendRequest(RecordRequest.REQUEST_ALL_RECORD, data, ServiceType.GLUCOSE)) {
            ErrorReporter.sendBytes(8192, data);
        }
    }

}
