package com.dortano.e;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Base of the message parsers. A whole message read from bytes that lacks a required field is
 * refused with InvalidProtocolBufferException. AbstractParser would name the missing fields
 * through the message's descriptor, which these messages do not have (see DescriptorAssigner).
 */
abstract class MessageParser<M extends GeneratedMessage> extends AbstractParser<M> {

    @Override
    public M parseFrom(byte[] data) throws InvalidProtocolBufferException {
        M message = parsePartialFrom(data);
        if (!message.isInitialized()) {
            throw new InvalidProtocolBufferException("Message missing required fields").setUnfinishedMessage(message);
        }
        return message;
    }
}
