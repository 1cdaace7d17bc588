package com.telmeno.advertisement;

/**
 * One field of a BLE advertisement: its AD type and its bytes.
 */
public class AdvertisementData {
    private final int type;
    private final byte[] value;

    public AdvertisementData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
