/*
 * Collects EmptyResponse content in MessageBuilder's wire form. There are no setters here, so
 * bytes come only from mergeFrom, and build parses them back with EmptyResponse.PARSER.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;

/**
 * Builds an EmptyResponse.
 */
public final class EmptyResponseBuilder extends MessageBuilder<EmptyResponseBuilder, EmptyResponse> {

    EmptyResponseBuilder() {
        super(EmptyResponse.PARSER);
    }

    static EmptyResponseBuilder create() {
        return new EmptyResponseBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized ties the shared table to EmptyResponse and this builder
        // class.
        return ProtoDescriptors.accessorTable0.ensureFieldAccessorsInitialized(EmptyResponse.class, EmptyResponseBuilder.class);
    }

    @Override
    public EmptyResponse getDefaultInstanceForType() {
        return EmptyResponse.getDefaultInstance();
    }
}
