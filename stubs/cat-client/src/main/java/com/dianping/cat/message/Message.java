// Stand-in for the CAT monitoring client: one message (transaction or event) of a message tree.
package com.dianping.cat.message;

public interface Message {

    String SUCCESS = "0";

    String getType();

    String getName();

    String getStatus();

    long getTimestamp();

    boolean isCompleted();

    void setStatus(String status);

    void setStatus(Throwable error);

    void complete();
}
