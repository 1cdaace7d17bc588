package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of the message builders. A builder keeps what it is given in wire form: a setter writes its
 * field's tag and value, and mergeFrom writes the other message whole. On the wire a later field
 * replaces an earlier one and embedded messages merge, so reading the bytes back with the
 * message's parser gives the built message.
 */
abstract class MessageBuilder<B extends MessageBuilder<B, M>, M extends GeneratedMessage> extends GeneratedMessage.Builder<B> {

    interface Field {
        void writeTo(CodedOutputStream output) throws IOException;
    }

    private final Parser<M> parser;
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

    // No parent builder is kept: the runtime's BuilderParent is visible only to GeneratedMessage's
    // subclasses, and these builders report no changes to one.
    MessageBuilder(Parser<M> parser) {
        this.parser = parser;
    }

    @SuppressWarnings("unchecked")
    final B put(Field field) {
        try {
            CodedOutputStream output = CodedOutputStream.newInstance(wire);
            field.writeTo(output);
            output.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return (B) this;
    }

    public B mergeFrom(M other) {
        return put(other::writeTo);
    }

    /** The message, whether or not its required fields are set. */
    public M buildPartial() {
        try {
            return parser.parsePartialFrom(CodedInputStream.newInstance(wire.toByteArray()), null);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    public M build() {
        M message = buildPartial();
        if (!message.isInitialized()) {
            throw new IllegalStateException("Message missing required fields");
        }
        return message;
    }
}
