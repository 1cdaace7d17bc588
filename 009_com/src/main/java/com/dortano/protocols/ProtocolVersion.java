/*
 * Identifies the supported device protocols by numeric id and derives them from Bluetooth MAC
 * address prefixes. ProtocolManager switches on these ids, so each id must stay unique and match
 * its cases.
 */
package com.dortano.protocols;

public enum ProtocolVersion {
    WL_1(0),
    WL_WEIXIN(1),
    TRIVIDIA_BLE(2),
    WL_WEIXIN_BLE(3);

    private int id;

    private ProtocolVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns whether a MAC fits the protocol. Ids 0 and 1 need their vendor prefix, and ids 2 and
     * 3 accept any address. String.matches is case-sensitive, so "00:0e:0b:..." fails for id 0.
     */
    public static boolean paserDeviceType(
            ProtocolVersion protocolVersion, String mac) {
        boolean result = false;
        switch (protocolVersion.getId()) {
            case 0:
                if (mac.matches("00:0E:0B.*")) {
                    result = true;
                }
                break;
            case 1:
                if (mac.matches("5C:F8:21.*")) {
                    result = true;
                }
                break;
            case 2:
                result = true;
                break;
            case 3:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Uppercases the first eight characters and compares them to known prefixes. Example:
     * "5c:f8:21:aa:bb:cc" gives "5C:F8:21" and returns WL_WEIXIN_BLE. Any unknown prefix returns
     * WL_WEIXIN. An address shorter than eight characters throws StringIndexOutOfBoundsException.
     */
    public static ProtocolVersion parseMacAddress(String mac) {
        String prefix = mac.substring(0, 8).toUpperCase();
        if ("00:0E:0B".equals(prefix))
            return WL_1;

        if ("9C:35:83".equals(prefix)) {
            return TRIVIDIA_BLE;
        }

        if ("5C:F8:21".equals(prefix)) {
            return WL_WEIXIN_BLE;
        }

        return WL_WEIXIN;
    }
}
