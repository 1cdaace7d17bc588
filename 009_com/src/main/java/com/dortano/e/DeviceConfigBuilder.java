package com.dortano.e;

import com.b.a.er;

/**
 * Builds a DeviceConfig.
 */
public final class DeviceConfigBuilder extends MessageBuilder<DeviceConfigBuilder, DeviceConfig> {

    DeviceConfigBuilder(er parent) {
        super(parent, DeviceConfig.PARSER);
    }

    static DeviceConfigBuilder create() {
        return new DeviceConfigBuilder(null);
    }

    /** Field 1, the code. */
    public DeviceConfigBuilder setId(int code) {
        return put(out -> out.a(1, code));
    }
}
