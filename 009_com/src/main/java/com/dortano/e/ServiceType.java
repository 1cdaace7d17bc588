package com.dortano.e;

import com.google.protobuf.Internal;

/**
 * index is the declaration position, while number is the value getNumber() returns and forNumber
 * accepts.
 * The two differ for EDDT_wxDeviceHtmlChatView (2 vs 10001).
 */
public enum ServiceType implements Internal.EnumLite {
    EDDT_manufatureSvr(0, 0),
    EDDT_wxWristBand(1, 1),
    EDDT_wxDeviceHtmlChatView(2,10001),


    ;



    private final int index;
    private final int number;

    @Override
    public final int getNumber() { return number;   }

    private static Internal.EnumLiteMap<ServiceType> internalValueMap =
            new EddtTypeConverter();
    private static final ServiceType[] VALUES = values();

    public static ServiceType forNumber(int value) {
        switch (value) {
            case 0: return EDDT_manufatureSvr;
            case 1: return EDDT_wxWristBand;
            case 10001: return EDDT_wxDeviceHtmlChatView;

            default: return null;
        }
    }
    ServiceType(int index, int value) {
        this.index = index;
        this.number = value;
    }

}
