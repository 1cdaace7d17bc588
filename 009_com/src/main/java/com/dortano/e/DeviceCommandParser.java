package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class DeviceCommandParser extends gq<DeviceCommand> {

    @Override
    public DeviceCommand a(n input, ej registry) throws fm {
        return new DeviceCommand(input, registry);
    }
}
