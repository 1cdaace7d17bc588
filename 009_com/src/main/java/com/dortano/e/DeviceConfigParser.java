package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class DeviceConfigParser extends gq<DeviceConfig> {

    @Override
    public DeviceConfig a(n input, ej registry) throws fm {
        return new DeviceConfig(input, registry);
    }
}
