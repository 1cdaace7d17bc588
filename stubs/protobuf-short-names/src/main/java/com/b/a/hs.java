// Stand-in for a protobuf 2 runtime under short names: hs keeps the fields a message does not declare, on protobuf-java's UnknownFieldSet.
package com.b.a;

import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class hs {
    private static final hs EMPTY = new hs(UnknownFieldSet.getDefaultInstance());

    final UnknownFieldSet fields;

    hs(UnknownFieldSet fields) {
        this.fields = fields;
    }

    public static hs e() {
        return EMPTY;
    }

    public static hu c() {
        return new hu(UnknownFieldSet.newBuilder());
    }

    public void a(p output) throws IOException {
        fields.writeTo(output.out);
    }

    public int b() {
        return fields.getSerializedSize();
    }
}
