// Stand-in for the CAT monitoring client: a timed message that holds child messages.
package com.dianping.cat.message;

import java.util.List;

public interface Transaction extends Message {

    Transaction addChild(Message message);

    List<Message> getChildren();

    long getDurationInMillis();
}
