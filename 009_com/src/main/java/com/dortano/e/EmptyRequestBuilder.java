/*
 * Collects EmptyRequest content in MessageBuilder's wire form. There are no setters here, so bytes
 * come only from mergeFrom, and build parses them back with EmptyRequest.PARSER.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;

/**
 * Builds an EmptyRequest.
 */
public final class EmptyRequestBuilder extends MessageBuilder<EmptyRequestBuilder, EmptyRequest> {

    EmptyRequestBuilder() {
        super(EmptyRequest.PARSER);
    }

    static EmptyRequestBuilder create() {
        return new EmptyRequestBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized ties the shared table to EmptyRequest and this builder
        // class.
        return ProtoDescriptors.accessorTable2.ensureFieldAccessorsInitialized(EmptyRequest.class, EmptyRequestBuilder.class);
    }

    @Override
    public EmptyRequest getDefaultInstanceForType() {
        return EmptyRequest.getDefaultInstance();
    }
}
