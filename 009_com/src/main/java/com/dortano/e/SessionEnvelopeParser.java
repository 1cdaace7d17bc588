/*
 * Turns a protobuf stream into a SessionEnvelope through the message's constructor;
 * MessageParser's parseFrom(byte[]) refuses a result that lacks required fields.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class SessionEnvelopeParser extends MessageParser<SessionEnvelope> {

    @Override
    public SessionEnvelope parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new SessionEnvelope(input, registry);
    }
}
