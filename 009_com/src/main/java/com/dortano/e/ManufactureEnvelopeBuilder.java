package com.dortano.e;

import com.b.a.er;

/**
 * Builds a ManufactureEnvelope.
 */
public final class ManufactureEnvelopeBuilder extends MessageBuilder<ManufactureEnvelopeBuilder, ManufactureEnvelope> {

    ManufactureEnvelopeBuilder(er parent) {
        super(parent, ManufactureEnvelope.PARSER);
    }

    static ManufactureEnvelopeBuilder create() {
        return new ManufactureEnvelopeBuilder(null);
    }
}
