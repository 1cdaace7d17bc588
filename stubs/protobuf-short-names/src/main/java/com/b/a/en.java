// Stand-in for a protobuf 2 runtime under short names: en is the base of the generated messages.
package com.b.a;

import java.io.IOException;

public abstract class en implements gc {
    protected en() {
    }

    protected en(ep<?> builder) {
    }

    public abstract hs h();

    /** The reflection table of the message. */
    protected abstract ex a_();

    public abstract gq<? extends gc> j();

    /** True when every required field is set. */
    public abstract boolean a();

    protected abstract gd b(er parent);

    public abstract gd z();

    public abstract gf A();

    public abstract gc B();

    /** Called once a message is read; these messages have no extensions to freeze. */
    protected void X() {
    }

    /** Keeps a field that the message does not declare; false ends the message. */
    protected boolean a(n input, hu unknownFields, ej registry, int tag) throws IOException {
        return unknownFields.a(tag, input);
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[b()];
        try {
            a(p.a(bytes));
        } catch (IOException e) {
            throw new IllegalStateException("Serializing to a byte array threw an IOException", e);
        }
        return bytes;
    }
}
