// Stand-in for a protobuf 2 runtime under short names: gd is a message builder.
package com.b.a;

public interface gd extends gh {
}
