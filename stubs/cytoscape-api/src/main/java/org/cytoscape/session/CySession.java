/*
 * Holds only views and app files, whereas Cytoscape's CySession, built by a Builder, holds more.
 */
package org.cytoscape.session;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cytoscape.view.model.CyNetworkView;

// Stand-in for the Cytoscape 3 session API: a loaded session's views and app files.
public final class CySession {
    private final Set<CyNetworkView> networkViews;
    private final Map<String, List<File>> appFileListMap;

    public CySession(Set<CyNetworkView> networkViews, Map<String, List<File>> appFileListMap) {
        this.networkViews = networkViews;
        this.appFileListMap = appFileListMap;
    }

    public Set<CyNetworkView> getNetworkViews() {
        return networkViews;
    }

    public Map<String, List<File>> getAppFileListMap() {
        return appFileListMap;
    }
}
