package com.dortano.e;

import com.b.a.er;

/**
 * Builds an EmptyRequest.
 */
public final class EmptyRequestBuilder extends MessageBuilder<EmptyRequestBuilder, EmptyRequest> {

    EmptyRequestBuilder(er parent) {
        super(parent, EmptyRequest.PARSER);
    }

    static EmptyRequestBuilder create() {
        return new EmptyRequestBuilder(null);
    }
}
