package com.dortano.e;

import com.b.a.en;
import com.b.a.ep;
import com.b.a.er;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;
import com.b.a.p;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of the message builders. A builder keeps what it is given in wire form: a setter writes its
 * field's tag and value, and mergeFrom writes the other message whole. On the wire a later field
 * replaces an earlier one and embedded messages merge, so reading the bytes back with the
 * message's parser gives the built message.
 */
abstract class MessageBuilder<B extends MessageBuilder<B, M>, M extends en> extends ep<B> {

    interface Field {
        void writeTo(p output) throws IOException;
    }

    private final gq<M> parser;
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

    MessageBuilder(er parent, gq<M> parser) {
        super(parent);
        this.parser = parser;
    }

    @SuppressWarnings("unchecked")
    final B put(Field field) {
        try {
            p output = p.a(wire);
            field.writeTo(output);
            output.a();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return (B) this;
    }

    public B mergeFrom(M other) {
        return put(other::a);
    }

    /** The message, whether or not its required fields are set. */
    public M buildPartial() {
        try {
            return parser.a(n.a(wire.toByteArray()), null);
        } catch (fm e) {
            throw new IllegalStateException(e);
        }
    }

    public M build() {
        M message = buildPartial();
        if (!message.a()) {
            throw new IllegalStateException("Message missing required fields");
        }
        return message;
    }
}
