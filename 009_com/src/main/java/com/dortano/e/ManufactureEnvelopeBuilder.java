/*
 * Collects ManufactureEnvelope content in MessageBuilder's wire form. With no setters of its own,
 * it takes bytes only through mergeFrom, and build parses them back with
 * ManufactureEnvelope.PARSER.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;

/**
 * Builds a ManufactureEnvelope.
 */
public final class ManufactureEnvelopeBuilder extends MessageBuilder<ManufactureEnvelopeBuilder, ManufactureEnvelope> {

    ManufactureEnvelopeBuilder() {
        super(ManufactureEnvelope.PARSER);
    }

    static ManufactureEnvelopeBuilder create() {
        return new ManufactureEnvelopeBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized ties the shared table to ManufactureEnvelope and this
        // builder class.
        return ProtoDescriptors.accessorTable7.ensureFieldAccessorsInitialized(ManufactureEnvelope.class, ManufactureEnvelopeBuilder.class);
    }

    @Override
    public ManufactureEnvelope getDefaultInstanceForType() {
        return ManufactureEnvelope.getDefaultInstance();
    }
}
