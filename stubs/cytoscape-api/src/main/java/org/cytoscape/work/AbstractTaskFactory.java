// Stand-in for the Cytoscape 3 work API: a task factory that is always ready.
package org.cytoscape.work;

public abstract class AbstractTaskFactory implements TaskFactory {
    @Override
    public boolean isReady() {
        return true;
    }
}
