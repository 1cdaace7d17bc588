// Stand-in for the CAT monitoring client: a transaction that reports its end to the message manager.
package com.dianping.cat.message.internal;

import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTransaction extends AbstractMessage implements Transaction {

    private final List<Message> children = new CopyOnWriteArrayList<>();
    private final MessageManager manager;
    private long durationInMillis = -1;

    public DefaultTransaction(String type, String name, MessageManager manager) {
        super(type, name);
        this.manager = manager;
    }

    @Override
    public Transaction addChild(Message message) {
        children.add(message);
        return this;
    }

    @Override
    public List<Message> getChildren() {
        return children;
    }

    @Override
    public long getDurationInMillis() {
        return durationInMillis;
    }

    @Override
    public void complete() {
        // A second complete() is silently ignored here, whereas the real CAT transaction adds a
        // child "BadInstrument" event with status "TransactionAlreadyCompleted".
        if (isCompleted()) {
            return;
        }
        durationInMillis = System.currentTimeMillis() - getTimestamp();
        setCompleted(true);
        if (manager != null) {
            manager.end(this);
        }
    }
}
