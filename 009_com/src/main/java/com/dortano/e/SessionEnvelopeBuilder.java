package com.dortano.e;

import com.b.a.er;
import com.b.a.g;

/**
 * Builds a SessionEnvelope.
 */
public final class SessionEnvelopeBuilder extends MessageBuilder<SessionEnvelopeBuilder, SessionEnvelope> {

    SessionEnvelopeBuilder(er parent) {
        super(parent, SessionEnvelope.PARSER);
    }

    static SessionEnvelopeBuilder create() {
        return new SessionEnvelopeBuilder(null);
    }

    /** Field 1, the header. */
    public SessionEnvelopeBuilder setDeviceConfig(DeviceConfig header) {
        return put(out -> out.b(1, header));
    }

    /** Field 2, the data. */
    public SessionEnvelopeBuilder setDeviceId(g data) {
        return put(out -> out.a(2, data));
    }
}
