// Stand-in for a protobuf 2 runtime under short names: gc is a message that writes and sizes itself.
package com.b.a;

import java.io.IOException;

public interface gc extends gh {
    void a(p output) throws IOException;

    int b();
}
