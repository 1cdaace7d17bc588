// Stand-in for a protobuf 2 runtime under short names: p writes the wire format and sizes its fields, on protobuf-java's CodedOutputStream.
package com.b.a;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.OutputStream;

public final class p {
    final CodedOutputStream out;

    private p(CodedOutputStream out) {
        this.out = out;
    }

    public static p a(byte[] buffer) {
        return new p(CodedOutputStream.newInstance(buffer));
    }

    public static p a(OutputStream stream) {
        return new p(CodedOutputStream.newInstance(stream));
    }

    /** Writes out what is buffered. */
    public void a() throws IOException {
        out.flush();
    }

    public void a(int field, int value) throws IOException {
        out.writeInt32(field, value);
    }

    public void a(int field, g value) throws IOException {
        out.writeBytes(field, value.bytes);
    }

    public void b(int field, gc message) throws IOException {
        out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        out.writeRawVarint32(message.b());
        message.a(this);
    }

    public void c(int field, int value) throws IOException {
        out.writeUInt32(field, value);
    }

    public void d(int field, int value) throws IOException {
        out.writeEnum(field, value);
    }

    public static int e(int field, int value) {
        return CodedOutputStream.computeInt32Size(field, value);
    }

    public static int c(int field, g value) {
        return CodedOutputStream.computeBytesSize(field, value.bytes);
    }

    public static int e(int field, gc message) {
        int size = message.b();
        return CodedOutputStream.computeTagSize(field) + CodedOutputStream.computeRawVarint32Size(size) + size;
    }

    public static int g(int field, int value) {
        return CodedOutputStream.computeUInt32Size(field, value);
    }

    public static int h(int field, int value) {
        return CodedOutputStream.computeEnumSize(field, value);
    }
}
