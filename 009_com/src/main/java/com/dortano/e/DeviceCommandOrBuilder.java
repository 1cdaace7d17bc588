package com.dortano.e;

public interface DeviceCommandOrBuilder
    extends com.b.a.gh {
}
