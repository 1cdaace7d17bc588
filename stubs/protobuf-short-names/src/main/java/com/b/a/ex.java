// Stand-in for a protobuf 2 runtime under short names: ex is a message's reflection table.
package com.b.a;

public final class ex {
    /** Ties the table to the message and builder classes; returns the table. */
    public ex a(Class<?> message, Class<?> builder) {
        return this;
    }
}
