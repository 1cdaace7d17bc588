// Stand-in for the CAT monitoring client: builds each thread's message tree and keeps the finished trees in memory.
package com.dianping.cat.message.spi;

import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class MessageManager {

    private static final int MAX_TREES = 1000;

    private final ThreadLocal<MessageTree> tree = ThreadLocal.withInitial(MessageTree::new);
    private final ThreadLocal<Deque<Transaction>> open = ThreadLocal.withInitial(ArrayDeque::new);
    private final ConcurrentLinkedDeque<MessageTree> finished = new ConcurrentLinkedDeque<>();

    public MessageTree getThreadLocalMessageTree() {
        return tree.get();
    }

    /** The finished trees, oldest first (at most the last 1000). */
    public List<MessageTree> getFinishedTrees() {
        return new ArrayList<>(finished);
    }

    public void start(Transaction transaction) {
        Deque<Transaction> stack = open.get();
        if (stack.isEmpty()) {
            tree.get().setMessage(transaction);
        } else {
            stack.peek().addChild(transaction);
        }
        stack.push(transaction);
    }

    public void add(Message message) {
        Deque<Transaction> stack = open.get();
        if (stack.isEmpty()) {
            tree.get().setMessage(message);
            flush();
        } else {
            stack.peek().addChild(message);
        }
    }

    public void end(Transaction transaction) {
        Deque<Transaction> stack = open.get();
        if (!stack.contains(transaction)) {
            return;
        }
        while (stack.pop() != transaction) {
            // children left open end with their parent
        }
        if (stack.isEmpty()) {
            flush();
        }
    }

    private void flush() {
        finished.add(tree.get());
        tree.remove();
        while (finished.size() > MAX_TREES) {
            finished.poll();
        }
    }
}
