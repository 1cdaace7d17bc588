// Stand-in for the CAT monitoring client: the messages of one thread with their ids.
package com.dianping.cat.message.spi;

import com.dianping.cat.message.Message;

public class MessageTree {

    private final String threadName = Thread.currentThread().getName();
    private String messageId;
    private String parentMessageId;
    private String rootMessageId;
    private Message message;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public String getRootMessageId() {
        return rootMessageId;
    }

    public void setRootMessageId(String rootMessageId) {
        this.rootMessageId = rootMessageId;
    }

    public String getThreadName() {
        return threadName;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
