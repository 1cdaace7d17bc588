/*
 * Turns a protobuf stream into an EmptyResponse through the message's constructor; MessageParser's
 * parseFrom(byte[]) refuses a result that lacks required fields.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class EmptyResponseParser extends MessageParser<EmptyResponse> {

    @Override
    public EmptyResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new EmptyResponse(input, registry);
    }
}
