package com.dortano.e;

import com.b.a.er;

/**
 * Builds a DeviceCommand.
 */
public final class DeviceCommandBuilder extends MessageBuilder<DeviceCommandBuilder, DeviceCommand> {

    DeviceCommandBuilder(er parent) {
        super(parent, DeviceCommand.PARSER);
    }

    static DeviceCommandBuilder create() {
        return new DeviceCommandBuilder(null);
    }

    public DeviceCommandBuilder setDeviceConfig(DeviceConfigBuilder config) {
        DeviceConfig value = config.build();
        return put(out -> out.b(1, value));
    }

    /** Field 2. */
    public DeviceCommandBuilder setControlBits(int value) {
        return put(out -> out.c(2, value));
    }

    /** Field 3. */
    public DeviceCommandBuilder setMagicNum(int value) {
        return put(out -> out.c(3, value));
    }

    /** Field 4. */
    public DeviceCommandBuilder setMagicNumCrc(int value) {
        return put(out -> out.c(4, value));
    }
}
