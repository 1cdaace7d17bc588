// Stand-in for a protobuf 2 runtime under short names: ep is the base of the message builders.
package com.b.a;

public abstract class ep<B extends ep<B>> implements gf {
    protected ep(er parent) {
    }

    /** The builder's unknown fields. */
    public hs h() {
        return hs.e();
    }
}
