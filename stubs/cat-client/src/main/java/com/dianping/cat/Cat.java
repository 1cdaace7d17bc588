// Stand-in for the CAT monitoring client: message trees are kept in memory (Cat.getManager()) instead of being sent to a CAT server.
package com.dianping.cat;

import com.dianping.cat.message.Event;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultEvent;
import com.dianping.cat.message.internal.DefaultTransaction;
import com.dianping.cat.message.spi.MessageManager;
import com.dianping.cat.message.spi.MessageTree;

import java.util.concurrent.atomic.AtomicLong;

public final class Cat {

    private static final MessageManager MANAGER = new MessageManager();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private Cat() {
    }

    /** Carries the message ids of a remote call between client and server. */
    public interface Context {
        String ROOT = "_catRootMessageId";
        String PARENT = "_catParentMessageId";
        String CHILD = "_catChildMessageId";

        void addProperty(String key, String value);

        String getProperty(String key);
    }

    public static MessageManager getManager() {
        return MANAGER;
    }

    /** Ids look like {@code <app>-<hour>-<sequence>}. */
    public static String createMessageId() {
        return System.getProperty("cat.app.name", "unknown") + "-" + System.currentTimeMillis() / 3600000L
                + "-" + SEQUENCE.incrementAndGet();
    }

    public static Transaction newTransaction(String type, String name) {
        DefaultTransaction transaction = new DefaultTransaction(type, name, MANAGER);
        MANAGER.start(transaction);
        return transaction;
    }

    public static Event newEvent(String type, String name) {
        return new DefaultEvent(type, name);
    }

    public static void logError(Throwable error) {
        DefaultEvent event = new DefaultEvent("Error", error.getClass().getName());
        event.setStatus(error);
        event.complete();
        MANAGER.add(event);
    }

    /** Client side: hands the caller's ids and a new child id to the context. */
    public static void logRemoteCallClient(Context context) {
        MessageTree tree = MANAGER.getThreadLocalMessageTree();
        if (tree.getMessageId() == null) {
            tree.setMessageId(createMessageId());
        }
        String childId = createMessageId();
        DefaultEvent event = new DefaultEvent("RemoteCall", "");
        event.addData(childId);
        event.complete();
        MANAGER.add(event);
        context.addProperty(Context.ROOT, tree.getRootMessageId() == null ? tree.getMessageId() : tree.getRootMessageId());
        context.addProperty(Context.PARENT, tree.getMessageId());
        context.addProperty(Context.CHILD, childId);
    }

    /** Server side: links the current tree to the caller's ids taken from the context. */
    public static void logRemoteCallServer(Context context) {
        MessageTree tree = MANAGER.getThreadLocalMessageTree();
        String childId = context.getProperty(Context.CHILD);
        if (childId != null) {
            tree.setMessageId(childId);
        }
        tree.setParentMessageId(context.getProperty(Context.PARENT));
        tree.setRootMessageId(context.getProperty(Context.ROOT));
    }
}
