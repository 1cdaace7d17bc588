package com.dortano.e;

import com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by DeviceConfig; adds no methods to MessageOrBuilder.
 */
public interface PacketHeaderOrBuilder extends MessageOrBuilder {
}
