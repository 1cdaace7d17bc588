/*
 * Marker interface extending MessageOrBuilder, implemented by ManufactureRequest, with no members.
 */
package com.dortano.e;

import com.google.protobuf.MessageOrBuilder;

public abstract interface ManufactureRequestOrBuilder extends MessageOrBuilder
{
}
