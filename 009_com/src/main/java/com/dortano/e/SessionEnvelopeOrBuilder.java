/*
 * Marker interface extending MessageOrBuilder, implemented by SessionEnvelope, with no members.
 */
package com.dortano.e;

import com.google.protobuf.MessageOrBuilder;

public abstract interface SessionEnvelopeOrBuilder extends MessageOrBuilder
{
}
