/*
 * Builds ManufactureRequest messages by appending each field to MessageBuilder's wire bytes as
 * soon as its setter is called: an embedded EmptyRequest as field 1, raw bytes as field 2 and a
 * ServiceType number as field 3. build then parses those bytes with ManufactureRequest.PARSER.
 */
package com.dortano.e;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

/**
 * Builds a ManufactureRequest.
 */
public final class ManufactureRequestBuilder extends MessageBuilder<ManufactureRequestBuilder, ManufactureRequest> {

    ManufactureRequestBuilder() {
        super(ManufactureRequest.PARSER);
    }

    static ManufactureRequestBuilder create() {
        return new ManufactureRequestBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.accessorTable9.ensureFieldAccessorsInitialized(ManufactureRequest.class, ManufactureRequestBuilder.class);
    }

    @Override
    public ManufactureRequest getDefaultInstanceForType() {
        return ManufactureRequest.getDefaultInstance();
    }

    /** Field 1, the request header. */
    public ManufactureRequestBuilder setHeader(EmptyRequest info) {
        // If setHeader is called twice, the second header is merged into the first on build,
        // because embedded messages merge on the wire.
        return put(out -> out.writeMessage(1, info));
    }

    /** Field 2. */
    public ManufactureRequestBuilder setData(ByteString data) {
        return put(out -> out.writeBytes(2, data));
    }

    /** Field 3, the service type. */
    public ManufactureRequestBuilder setType(ServiceType type) {
        // Writes the enum's number. A null type throws NullPointerException here, because put runs
        // the writer at once.
        return put(out -> out.writeEnum(3, type.getNumber()));
    }
}
