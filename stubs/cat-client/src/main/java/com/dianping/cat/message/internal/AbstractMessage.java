// Stand-in for the CAT monitoring client: common state of messages.
package com.dianping.cat.message.internal;

import com.dianping.cat.message.Message;

public abstract class AbstractMessage implements Message {

    private final String type;
    private String name;
    private String status = "unset";
    private final long timestamp = System.currentTimeMillis();
    private boolean completed;
    private final StringBuilder data = new StringBuilder();

    protected AbstractMessage(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addData(String value) {
        if (data.length() > 0) {
            data.append('&');
        }
        data.append(value);
    }

    public String getData() {
        return data.toString();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void setStatus(Throwable error) {
        this.status = error.getClass().getName();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public String toString() {
        // Prints type:name(status) here, unlike CAT, which renders the message with its plain-text
        // codec.
        return type + ":" + name + "(" + status + ")";
    }
}
