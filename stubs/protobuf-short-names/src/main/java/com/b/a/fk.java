// Stand-in for a protobuf 2 runtime under short names: fk maps wire numbers to an enum's constants.
package com.b.a;

public interface fk<T extends gr> {
}
