// Stand-in for a protobuf 2 runtime under short names: dl describes one message type.
package com.b.a;

public final class dl {
}
