/*
 * Builds an EisMessage with MessageBuilder and EisMessage.PARSER; it adds no setters, so only what
 * MessageBuilder itself offers can fill it.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;

/**
 * Builds an EisMessage.
 */
public final class EisMessageBuilder extends MessageBuilder<EisMessageBuilder, EisMessage> {

    EisMessageBuilder() {
        super(EisMessage.PARSER);
    }

    static EisMessageBuilder create() {
        return new EisMessageBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.accessorTable5.ensureFieldAccessorsInitialized(EisMessage.class, EisMessageBuilder.class);
    }

    @Override
    public EisMessage getDefaultInstanceForType() {
        // The default instance is what this builder reports as its type.
        return EisMessage.getDefaultInstance();
    }
}
