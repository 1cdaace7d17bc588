/*
 * Turns a protobuf stream into a ManufactureRequest through the message's constructor;
 * MessageParser's parseFrom(byte[]) refuses a result that lacks required fields.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class ManufactureRequestParser extends MessageParser<ManufactureRequest> {

    @Override
    public ManufactureRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new ManufactureRequest(input, registry);
    }
}
