package com.dortano.protocols.gatt;

import java.util.UUID;

/**
 * Standard entries are 16-bit UUIDs placed on the Bluetooth base UUID, so 0x1808 becomes
 * 00001808-0000-1000-8000-00805F9B34FB. UUID.fromString ignores hex case, so the mixed-case
 * strings still compare equal. The custom A215, D6D5 and 448A entries are full 128-bit UUIDs
 * rather than values on the base.
 */
public class GattUuids {
    //BLOOD GLUCOSE

    /**
     * Glucose Feature 0x2A51
     */
    public static final UUID CHAR_2A51 = UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb");

    /**
     * BloodGlucose 0x1808
     */
    public static final UUID SERVICE_1808 = UUID.fromString("00001808-0000-1000-8000-00805F9B34FB");

    /**
     * Record Access Control Point 0x2A52
     */
    public static final UUID CHAR_2A52 = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");

    /**
     * blood glucose measurement 0x2A18
     */
    public static final UUID CHAR_2A18 = UUID.fromString("00002A18-0000-1000-8000-00805F9B34FB");

    /**
     * blood glucose measurement context 0x2A34
     */
    public static final UUID CHAR_2A34 = UUID.fromString("00002A34-0000-1000-8000-00805F9B34FB");

    /**
     * CUSTOM A215
     */
    public static final UUID SERVICE_CUSTOM_A215 = UUID.fromString("00A215BD-9B02-4E5A-9A65-98F1095F4755");
    /**
     * CUSTOM 0xD6D5
     */
    public static final UUID CHAR_CUSTOM_D6D5 = UUID.fromString("D6D556B-CFD1-4C5C-9FEC-417CF023A6CA");
    /**
     * CUSTOM 0x448A
     */
    public static final UUID CHAR_CUSTOM_448A = UUID.fromString("448AF2D8-36A2-42A1-86B5-F51207C36760");

    //DEVICE INFOMATION

    /**
     * Device Information 0x180A
     */
    public static final UUID SERVICE_180A = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /**
     * 厂商 0x2A29
     */
    public static final UUID CHAR_2A29 = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    /**
     * 型号 0x2A24
     */
    public static final UUID CHAR_2A24 = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    /**
     * 序列号 0x2A25
     */
    public static final UUID CHAR_2A25 = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    /**
     * 硬件版本 0x2A27
     */
    public static final UUID CHAR_2A27 = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    /**
     * 固件版本 0x2A26
     */
    public static final UUID CHAR_2A26 = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    /**
     * 软件版本 0x2A28
     */
    public static final UUID CHAR_2A28 = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    /**
     * 系统ID 0x2A23
     */
    public static final UUID CHAR_2A23 = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
    /**
     * 国家证书(监管) 0x2A2A
     */
    public static final UUID CHAR_2A2A = UUID.fromString("00002A2A-0000-1000-8000-00805f9b34fb");
    /**
     * PnP_ID 0x2A50
     */
    public static final UUID CHAR_2A50 = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");

}
