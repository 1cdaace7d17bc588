// Stand-in for a protobuf 2 runtime under short names: gh is what a message and its builder share.
package com.b.a;

public interface gh {
}
