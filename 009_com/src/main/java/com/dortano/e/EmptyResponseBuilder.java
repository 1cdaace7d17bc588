package com.dortano.e;

import com.b.a.er;

/**
 * Builds an EmptyResponse.
 */
public final class EmptyResponseBuilder extends MessageBuilder<EmptyResponseBuilder, EmptyResponse> {

    EmptyResponseBuilder(er parent) {
        super(parent, EmptyResponse.PARSER);
    }

    static EmptyResponseBuilder create() {
        return new EmptyResponseBuilder(null);
    }
}
