// Stand-in for the Cytoscape 3 work API: a task with results for a TaskObserver.
package org.cytoscape.work;

public interface ObservableTask extends Task {
    <R> R getResults(Class<? extends R> type);
}
