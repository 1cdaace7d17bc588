/*
 * Parses a DeviceConfig by handing the coded input and extension registry straight to
 * DeviceConfig's constructor and returning the new message.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

final class DeviceConfigParser extends MessageParser<DeviceConfig> {

    @Override
    public DeviceConfig parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new DeviceConfig(input, registry);
    }
}
