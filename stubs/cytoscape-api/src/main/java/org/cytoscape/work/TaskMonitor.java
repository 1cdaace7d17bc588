// Stand-in for the Cytoscape 3 work API: what a running task reports.
package org.cytoscape.work;

public interface TaskMonitor {
    enum Level { INFO, WARN, ERROR }

    void setTitle(String title);

    void setStatusMessage(String message);

    void setProgress(double progress);

    void showMessage(Level level, String message);
}
