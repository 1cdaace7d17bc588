// Stand-in for a protobuf 2 runtime under short names: gr is an enum of a message, a() its wire number.
package com.b.a;

public interface gr {
    int a();
}
