package com.dortano.e;

import com.google.protobuf.Internal;

/**
 * An instance is held in DeviceChatType.internalValueMap. It maps a wire number to its constant.
 */
final class EisTypeConverter implements Internal.EnumLiteMap<DeviceChatType> {

    @Override
    public DeviceChatType findValueByNumber(int number) {
        return DeviceChatType.forNumber(number);
    }
}
