package com.dortano.e;

import com.google.protobuf.Internal;

/**
 * An instance is held in PlatformType.internalValueMap. It maps a wire number to its constant.
 */
final class EptTypeConverter implements Internal.EnumLiteMap<PlatformType> {

    @Override
    public PlatformType findValueByNumber(int number) {
        return PlatformType.forNumber(number);
    }
}
