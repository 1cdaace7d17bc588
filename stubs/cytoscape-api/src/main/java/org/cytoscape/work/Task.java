// Stand-in for the Cytoscape 3 work API: a unit of work run by a task manager.
package org.cytoscape.work;

public interface Task {
    void run(TaskMonitor taskMonitor) throws Exception;

    void cancel();
}
