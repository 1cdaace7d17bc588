// Stand-in for the Cytoscape 3 work API: a task that notes cancellation.
package org.cytoscape.work;

public abstract class AbstractTask implements Task {
    protected volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }
}
