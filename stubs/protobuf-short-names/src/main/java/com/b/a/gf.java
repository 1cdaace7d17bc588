// Stand-in for a protobuf 2 runtime under short names: gf is a builder made from a message.
package com.b.a;

public interface gf extends gd {
}
