/*
 * Parses a DeviceCommand by handing the coded input and extension registry straight to
 * DeviceCommand's constructor and returning the new message.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class DeviceCommandParser extends MessageParser<DeviceCommand> {

    @Override
    public DeviceCommand parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new DeviceCommand(input, registry);
    }
}
