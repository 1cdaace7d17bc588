/*
 * Builds SessionEnvelope messages in wire form. setDeviceConfig writes a DeviceConfig as embedded
 * field 1 and setDeviceId writes bytes as field 2, each straight into MessageBuilder's buffer;
 * build parses the buffer with SessionEnvelope.PARSER.
 */
package com.dortano.e;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

/**
 * Builds a SessionEnvelope.
 */
public final class SessionEnvelopeBuilder extends MessageBuilder<SessionEnvelopeBuilder, SessionEnvelope> {

    SessionEnvelopeBuilder() {
        super(SessionEnvelope.PARSER);
    }

    static SessionEnvelopeBuilder create() {
        return new SessionEnvelopeBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.accessorTable4.ensureFieldAccessorsInitialized(SessionEnvelope.class, SessionEnvelopeBuilder.class);
    }

    @Override
    public SessionEnvelope getDefaultInstanceForType() {
        return SessionEnvelope.getDefaultInstance();
    }

    /** Field 1, the header. */
    public SessionEnvelopeBuilder setDeviceConfig(DeviceConfig header) {
        return put(out -> out.writeMessage(1, header));
    }

    /** Field 2, the data. */
    public SessionEnvelopeBuilder setDeviceId(ByteString data) {
        // If this is called twice, the later bytes win on build, as the last occurrence of a
        // non-repeated field does on the wire.
        return put(out -> out.writeBytes(2, data));
    }
}
