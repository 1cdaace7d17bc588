// Stand-in for a protobuf 2 runtime under short names: dx receives a built file descriptor.
package com.b.a;

public interface dx {
    ej a(dw root);
}
