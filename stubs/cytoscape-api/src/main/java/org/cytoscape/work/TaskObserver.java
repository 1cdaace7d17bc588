// Stand-in for the Cytoscape 3 work API: told of finished observable tasks and of the end of the job.
package org.cytoscape.work;

public interface TaskObserver {
    void taskFinished(ObservableTask task);

    void allFinished(FinishStatus finishStatus);
}
