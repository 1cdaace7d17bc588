package org.cytoscape.work;

import java.util.Map;

// Stand-in for the Cytoscape 3 work API: runs the tasks of an iterator on the calling thread.
public interface SynchronousTaskManager<T> extends TaskManager<T, Map<String, Object>> {
}
