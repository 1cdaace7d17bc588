package com.dortano.e;

import com.b.a.er;
import com.b.a.g;

/**
 * Builds a ManufactureRequest.
 */
public final class ManufactureRequestBuilder extends MessageBuilder<ManufactureRequestBuilder, ManufactureRequest> {

    ManufactureRequestBuilder(er parent) {
        super(parent, ManufactureRequest.PARSER);
    }

    static ManufactureRequestBuilder create() {
        return new ManufactureRequestBuilder(null);
    }

    /** Field 1, the request header. */
    public ManufactureRequestBuilder setHeader(EmptyRequest info) {
        return put(out -> out.b(1, info));
    }

    /** Field 2. */
    public ManufactureRequestBuilder setData(g data) {
        return put(out -> out.a(2, data));
    }

    /** Field 3, the service type. */
    public ManufactureRequestBuilder setType(ServiceType type) {
        return put(out -> out.d(3, type.a()));
    }
}
