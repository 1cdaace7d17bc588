package com.dortano.e;

import com.google.protobuf.Internal;

/**
 * An instance is held in ServiceType.internalValueMap. It maps a wire number to its constant.
 */
final class EddtTypeConverter implements Internal.EnumLiteMap<ServiceType> {

    @Override
    public ServiceType findValueByNumber(int number) {
        return ServiceType.forNumber(number);
    }
}
