// Stand-in for a protobuf 2 runtime under short names: hu gathers unknown fields while a message is read.
package com.b.a;

import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class hu {
    private final UnknownFieldSet.Builder fields;

    hu(UnknownFieldSet.Builder fields) {
        this.fields = fields;
    }

    /** Keeps a varint field, e.g. an enum number the message does not know. */
    public hu a(int field, int value) {
        fields.mergeVarintField(field, value);
        return this;
    }

    /** Reads the field of this tag; false for an end-group tag. */
    boolean a(int tag, n input) throws IOException {
        return fields.mergeFieldFrom(tag, input.in);
    }

    public hs b() {
        return new hs(fields.build());
    }
}
