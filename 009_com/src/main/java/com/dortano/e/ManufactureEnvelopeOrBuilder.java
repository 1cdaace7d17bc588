/*
 * Marker interface extending MessageOrBuilder, implemented by ManufactureEnvelope, with no
 * members.
 */
package com.dortano.e;

import com.google.protobuf.MessageOrBuilder;

public abstract interface ManufactureEnvelopeOrBuilder extends MessageOrBuilder
{
}
