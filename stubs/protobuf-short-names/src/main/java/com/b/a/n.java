// Stand-in for a protobuf 2 runtime under short names: n reads the wire format, on protobuf-java's CodedInputStream.
package com.b.a;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public final class n {
    final CodedInputStream in;

    private n(CodedInputStream in) {
        this.in = in;
    }

    public static n a(byte[] data) {
        return new n(CodedInputStream.newInstance(data));
    }

    /** The next tag, or 0 at the end of the input. */
    public int a() throws IOException {
        return in.readTag();
    }

    public int g() throws IOException {
        return in.readInt32();
    }

    public g m() throws IOException {
        return new g(in.readBytes());
    }

    public int n() throws IOException {
        return in.readUInt32();
    }

    public int o() throws IOException {
        return in.readEnum();
    }

    /** An embedded message: its length, then its fields, read by the message's own parser. */
    public <T extends gc> T a(gq<T> parser, ej registry) throws IOException {
        int limit = in.pushLimit(in.readRawVarint32());
        T message = parser.a(this, registry);
        in.checkLastTagWas(0);
        in.popLimit(limit);
        return message;
    }
}
