/*
 * Marker interface extending MessageOrBuilder, implemented by EmptyResponse, with no members.
 */
package com.dortano.e;

import com.google.protobuf.MessageOrBuilder;

public abstract interface EmptyResponseOrBuilder extends MessageOrBuilder
{
}
