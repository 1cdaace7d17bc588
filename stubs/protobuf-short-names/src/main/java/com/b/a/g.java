// Stand-in for a protobuf 2 runtime under short names: g is the immutable byte string, on protobuf-java's ByteString.
package com.b.a;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

public final class g {
    public static final g a = new g(ByteString.EMPTY);

    final ByteString bytes;

    g(ByteString bytes) {
        this.bytes = bytes;
    }

    public static g a(byte[] data) {
        return new g(ByteString.copyFrom(data));
    }

    public static g a(String text) {
        return new g(ByteString.copyFromUtf8(text));
    }

    public static g a(String text, String charset) throws UnsupportedEncodingException {
        return new g(ByteString.copyFrom(text, charset));
    }

    /** The bytes, copied. */
    public byte[] c() {
        return bytes.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof g && ((g) o).bytes.equals(bytes);
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }
}
