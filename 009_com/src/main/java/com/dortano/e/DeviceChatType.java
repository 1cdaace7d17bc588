/*
 * Enum of two chat kinds whose wire numbers, 1 and 2, are one more than their declaration index;
 * forNumber maps only those two numbers back to constants and returns null otherwise, 0 included.
 */
package com.dortano.e;

import com.google.protobuf.Internal;

public enum DeviceChatType implements Internal.EnumLite {
    EIS_deviceChat(0, 1),
    EIS_autoSync(1, 2),



    ;



    private final int index;
    private final int number;

    @Override
    public final int getNumber() { return number;   }

    private static Internal.EnumLiteMap<DeviceChatType> internalValueMap =
            new EisTypeConverter();
    private static final DeviceChatType[] VALUES = values();

    public static DeviceChatType forNumber(int value) {
        switch (value) {
            case 1: return EIS_deviceChat;
            case 2: return EIS_autoSync;

            default: return null;
        }
    }
    DeviceChatType(int index, int value) {
        this.index = index;
        this.number = value;
    }

}
