/*
 * Resolves a characteristic UUID string to one of the constants below and, for glucose measurement
 * notifications only, decodes a timestamp and one reading byte into a BloodSugarData reported
 * under id 8198. handleNotification is the entry point: fromShortUuid cuts the four-hex-digit
 * short form out of the full UUID and findByUuid scans the constants in declaration order. Any
 * other resolved constant falls through the switch with no effect.
 */
package com.dortano.ble;

import com.dortano.domain.BloodSugarData;
import com.dortano.handler.ErrorReporter;
import com.dortano.utils.ByteUtils;

import java.util.Calendar;

public enum GattCharacteristic {

    // Glucose Meter
    CHAR_GLUCOSE_MEASUREMENT(0, "2A18"),
    CHAR_GLUCOSE_MEASUREMENT_CONTEXT(1, "2A34"),
    CHAR_GLUCOSE_FEATURE(2, "2A51"),
    CHAR_GLUCOSE_RECORD_ACCESS(3, "2A52"),
    CHAR_MANUFACTURER(4, "2A29"),
    CHAR_MODEL(5, "2A24"),
    CHAR_SERIAL(6, "2A25"),
    CHAR_HARDWARE(7, "2A27"),
    CHAR_FIRMWARE(8, "2A26"),
    CHAR_SOFTWARE(9, "2A26"),
    CHAR_SYSTEM_ID(10, "2A26"),

    // meter control
    CHAR_METER_CONTROL_EVENT(11, "556B"),
    CHAR_METER_CONTROL_COMMAND(12, "F2D8");

    private String uuid = null;

    /**
     * Only the uuid is kept; the type number is not stored.
     */
    GattCharacteristic(int type, String uuid) {
        this.uuid = uuid;
    }

    private static GattCharacteristic fromShortUuid(String shortUuid) {
        if (shortUuid == null) {
            return null;
        } else {
            // Takes characters 4 to 7 of the upper-cased string, so
            // "00002a18-0000-1000-8000-00805f9b34fb" gives "2A18"; a string shorter than 8
            // characters throws.
            String matchUuid = shortUuid.toUpperCase().substring(4, 8);
            return findByUuid(matchUuid);
        }
    }

    /**
     * Returns the first match in declaration order, so "2A26", shared by CHAR_FIRMWARE,
     * CHAR_SOFTWARE and CHAR_SYSTEM_ID, always resolves to CHAR_FIRMWARE.
     */
    private static GattCharacteristic findByUuid(String matchUuid) {
        for (GattCharacteristic gattCharacteristic : GattCharacteristic.values()) {
            if (gattCharacteristic.getUuid().equals(matchUuid)) {
                return gattCharacteristic;
            }
        }
        return null;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    public static void handleNotification(byte[] bytes, String uuid) {
        GattCharacteristic characteristic = GattCharacteristic.fromShortUuid(uuid);
        if (characteristic == null) {
            return;
        }

        switch (characteristic) {
            case CHAR_GLUCOSE_MEASUREMENT:
                {
                    ByteUtils.toHexString(bytes);
                    // Year is little-endian in bytes 3 and 4, e.g. 0xE3, 0x07 gives 0x07E3 = 2019;
                    // month arrives 1-based and is reduced for Calendar's 0-based months, and
                    // milliseconds keep the current time's value because set does not clear them.
                    int year = ((bytes[4] & 0xFF) << 8) + (bytes[3] & 0xFF);
                    int month = bytes[5] & 0xFF;
                    int day = bytes[6] & 0xFF;
                    int hour = bytes[7] & 0xFF;
                    int minute = bytes[8] & 0xFF;
                    int second = bytes[9] & 0xFF;
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month - 1, day, hour, minute, second);

                    BloodSugarData data = new BloodSugarData();
                    data.setCreatTime(calendar.getTime());
                    // Byte 10 read unsigned, divided by 18 and truncated to one decimal: 100 gives
                    // 5.555…, times 10 is 55.55, cast to 55, so 5.5.
                    data.setBloodSugarValue((int)((bytes[10] & 0xFF) / 18.0f * 10.0f) / 10.0f);
                    data.setIsHistory("1");

                    ErrorReporter.sendSerializable(8198, data);
                }
                break;

        }
    }
}
