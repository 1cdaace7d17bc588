// Stand-in for a protobuf 2 runtime under short names: er is the parent a nested builder reports to.
package com.b.a;

public interface er {
}
