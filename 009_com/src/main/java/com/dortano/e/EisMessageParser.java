/*
 * Reads an EisMessage from a protobuf stream by passing the stream to the message's own
 * constructor; MessageParser's parseFrom(byte[]) adds the required-field check.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class EisMessageParser extends MessageParser<EisMessage> {

    @Override
    public EisMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new EisMessage(input, registry);
    }
}
