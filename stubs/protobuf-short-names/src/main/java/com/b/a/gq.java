// Stand-in for a protobuf 2 runtime under short names: gq parses one message type.
package com.b.a;

public abstract class gq<T extends gc> {
    /** Reads the fields up to the end of the input (or of an embedded message). */
    public abstract T a(n input, ej registry) throws fm;

    /** A whole message from bytes; a message that lacks a required field is refused. */
    public T b(byte[] data) throws fm {
        T message = a(n.a(data), null);
        if (message instanceof en && !((en) message).a()) {
            throw new fm("Message missing required fields").a(message);
        }
        return message;
    }
}
