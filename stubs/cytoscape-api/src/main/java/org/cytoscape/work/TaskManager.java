// Stand-in for the Cytoscape 3 work API: runs the tasks of an iterator.
package org.cytoscape.work;

public interface TaskManager<T, C> {
    void execute(TaskIterator iterator);

    void execute(TaskIterator iterator, TaskObserver observer);
}
