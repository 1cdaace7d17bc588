package org.cytoscape.work;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Cytoscape 3 work API: the tasks of one job, in order.
public final class TaskIterator {
    private final List<Task> tasks = new ArrayList<>();
    private int next;

    public TaskIterator(Task... initialTasks) {
        for (Task t : initialTasks)
            tasks.add(t);
    }

    public boolean hasNext() {
        return next < tasks.size();
    }

    public Task next() {
        return tasks.get(next++);
    }
}
