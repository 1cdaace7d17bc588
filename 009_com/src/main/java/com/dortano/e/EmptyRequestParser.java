/*
 * Turns a protobuf stream into an EmptyRequest through the message's constructor; MessageParser's
 * parseFrom(byte[]) refuses a result that lacks required fields.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class EmptyRequestParser extends MessageParser<EmptyRequest> {

    @Override
    public EmptyRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new EmptyRequest(input, registry);
    }
}
