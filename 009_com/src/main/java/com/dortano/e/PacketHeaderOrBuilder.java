package com.dortano.e;

import com.b.a.gh;

/**
 * Implemented by DeviceConfig; adds no methods to gh.
 */
public interface PacketHeaderOrBuilder extends gh {
}
