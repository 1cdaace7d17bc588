// Stand-in for the Cytoscape 3 work API: makes the tasks of a job.
package org.cytoscape.work;

public interface TaskFactory {
    TaskIterator createTaskIterator();

    boolean isReady();
}
