// Stand-in for a protobuf 2 runtime under short names: ej is the extension registry (these messages have no extensions).
package com.b.a;

public class ej {
}
