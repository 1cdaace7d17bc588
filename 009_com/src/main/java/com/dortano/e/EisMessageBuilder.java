package com.dortano.e;

import com.b.a.er;

/**
 * Builds an EisMessage.
 */
public final class EisMessageBuilder extends MessageBuilder<EisMessageBuilder, EisMessage> {

    EisMessageBuilder(er parent) {
        super(parent, EisMessage.PARSER);
    }

    static EisMessageBuilder create() {
        return new EisMessageBuilder(null);
    }
}
