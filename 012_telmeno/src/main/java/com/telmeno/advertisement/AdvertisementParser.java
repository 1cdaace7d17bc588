package com.telmeno.advertisement;

import java.util.Arrays;

/**
 * Splits a BLE scan record into its fields. Each field is a length byte (type plus data), a type
 * byte and the data; a zero length ends the record.
 */
public class AdvertisementParser {

    public static AdvertisementMap parse(byte[] scanRecord) {
        AdvertisementMap map = new AdvertisementMap();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length)
                break;
            int type = scanRecord[i + 1] & 0xFF;
            map.put(type, new AdvertisementData(type, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length)));
            i += 1 + length;
        }
        return map;
    }
}
