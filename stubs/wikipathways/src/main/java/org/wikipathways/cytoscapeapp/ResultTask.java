package org.wikipathways.cytoscapeapp;

import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

// Stand-in for the WikiPathways app's services: a task whose run leaves a result.
public abstract class ResultTask<T> extends AbstractTask {
    private T result;

    protected abstract T checkedRun(TaskMonitor monitor) throws Exception;

    @Override
    public void run(TaskMonitor monitor) throws Exception {
        result = checkedRun(monitor);
    }

    public T get() {
        return result;
    }
}
