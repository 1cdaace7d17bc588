/*
 * Protobuf message-or-builder interface that declares no members beyond MessageOrBuilder.
 */
package com.dortano.e;

public interface ResponseOrBuilder extends com.google.protobuf.MessageOrBuilder {
}
