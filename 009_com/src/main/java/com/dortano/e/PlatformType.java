package com.dortano.e;

import com.google.protobuf.Internal;

/**
 * Each number is index + 1 (EPT_ios has index 0 and number 1). getNumber() returns number, and
 * forNumber maps 1 to 7 back to constants.
 */
public enum PlatformType implements Internal.EnumLite {
    /**
     * <code>EPT_ios = 1;</code>
     */
    EPT_ios(0, 1),
    /**
     * <code>EPT_andriod = 2;</code>
     */
    EPT_andriod(1, 2),
    /**
     * <code>EPT_wp = 3;</code>
     */
    EPT_wp(2, 3),
    /**
     * <code>EPT_s60v3 = 4;</code>
     */
    EPT_s60v3(3, 4),
    /**
     * <code>EPT_s60v5 = 5;</code>
     */
    EPT_s60v5(4, 5),
    /**
     * <code>EPT_s40 = 6;</code>
     */
    EPT_s40(5, 6),
    /**
     * <code>EPT_bb = 7;</code>
     */
    EPT_bb(6, 7),
    ;


    private final int index;
    private final int number;

    @Override
    public final int getNumber() { return number;   }

    private static Internal.EnumLiteMap<PlatformType> internalValueMap =
            new EptTypeConverter();
    private static final PlatformType[] VALUES = values();

    public static PlatformType forNumber(int value) {
        switch (value) {
            case 1: return EPT_ios;
            case 2: return EPT_andriod;
            case 3: return EPT_wp;
            case 4: return EPT_s60v3;
            case 5: return EPT_s60v5;
            case 6: return EPT_s40;
            case 7: return EPT_bb;
            // Any value outside 1 to 7, including 0, gives null, so callers must handle a missing
            // constant.
            default: return null;
        }
    }
    PlatformType(int index, int value) {
        this.index = index;
        this.number = value;
    }

}
