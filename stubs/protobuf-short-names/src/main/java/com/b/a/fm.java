// Stand-in for a protobuf 2 runtime under short names: fm is the error for input that is no valid message.
package com.b.a;

import java.io.IOException;

public class fm extends IOException {
    private gc unfinished;

    public fm(String message) {
        super(message);
    }

    /** Keeps the message read so far. */
    public fm a(gc message) {
        unfinished = message;
        return this;
    }
}
