package com.dortano.e;

import com.b.a.fk;
import com.b.a.gr;

/**
 * Numbers start at 1, one above index. forNumber(0) and any other unlisted value return null.
 */
public enum DeviceChatType implements gr {
    EIS_deviceChat(0, 1),
    EIS_autoSync(1, 2),



    ;



    private final int index;
    private final int number;

    @Override
    public final int a() { return number;   }

    private static fk<DeviceChatType> internalValueMap =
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
