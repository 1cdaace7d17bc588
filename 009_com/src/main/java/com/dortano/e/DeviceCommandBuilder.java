/*
 * Builds a DeviceCommand through MessageBuilder, each setter passing put a writer for one protobuf
 * field: the nested DeviceConfig as field 1 and three uint32 numbers as fields 2 to 4.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;

/**
 * Builds a DeviceCommand.
 */
public final class DeviceCommandBuilder extends MessageBuilder<DeviceCommandBuilder, DeviceCommand> {

    DeviceCommandBuilder() {
        super(DeviceCommand.PARSER);
    }

    static DeviceCommandBuilder create() {
        return new DeviceCommandBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.accessorTable6.ensureFieldAccessorsInitialized(DeviceCommand.class, DeviceCommandBuilder.class);
    }

    @Override
    public DeviceCommand getDefaultInstanceForType() {
        return DeviceCommand.getDefaultInstance();
    }

    public DeviceCommandBuilder setDeviceConfig(DeviceConfigBuilder config) {
        // The config is built now, and the writer keeps that built message, not the builder.
        DeviceConfig value = config.build();
        return put(out -> out.writeMessage(1, value));
    }

    /** Field 2. */
    public DeviceCommandBuilder setControlBits(int value) {
        // writeUInt32 takes the int's bits as unsigned, so -1 is written as 4294967295 in five
        // varint bytes.
        return put(out -> out.writeUInt32(2, value));
    }

    /** Field 3. */
    public DeviceCommandBuilder setMagicNum(int value) {
        return put(out -> out.writeUInt32(3, value));
    }

    /** Field 4. */
    public DeviceCommandBuilder setMagicNumCrc(int value) {
        return put(out -> out.writeUInt32(4, value));
    }
}
