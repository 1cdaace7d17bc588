/*
 * Marker interface extending MessageOrBuilder, implemented by EmptyRequest, with no members.
 */
package com.dortano.e;

import com.google.protobuf.MessageOrBuilder;

public abstract interface EmptyRequestOrBuilder extends MessageOrBuilder
{
}
