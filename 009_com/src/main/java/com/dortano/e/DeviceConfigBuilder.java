/*
 * Builds a DeviceConfig, whose single settable field is the int32 code at field 1, written through
 * MessageBuilder's put.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;

/**
 * Builds a DeviceConfig.
 */
public final class DeviceConfigBuilder extends MessageBuilder<DeviceConfigBuilder, DeviceConfig> {

    DeviceConfigBuilder() {
        super(DeviceConfig.PARSER);
    }

    static DeviceConfigBuilder create() {
        return new DeviceConfigBuilder();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.accessorTable1.ensureFieldAccessorsInitialized(DeviceConfig.class, DeviceConfigBuilder.class);
    }

    @Override
    public DeviceConfig getDefaultInstanceForType() {
        return DeviceConfig.getDefaultInstance();
    }

    /** Field 1, the code. */
    public DeviceConfigBuilder setId(int code) {
        // writeInt32 sign-extends negatives, so a code of -1 takes ten varint bytes, against one
        // byte for 0 to 127.
        return put(out -> out.writeInt32(1, code));
    }
}
