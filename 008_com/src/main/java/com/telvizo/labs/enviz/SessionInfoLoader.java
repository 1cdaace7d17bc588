/*
 * Reads the ENViz app file stored with a loaded session and passes its path to the visualization
 * styles as saved ranges. A missing or empty file list ends the handler at once, and a read
 * failure is reported as a status message rather than an error dialog.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.cytoscape.session.CySession;
import org.cytoscape.session.events.SessionLoadedEvent;
import org.cytoscape.session.events.SessionLoadedListener;

class SessionInfoLoader implements SessionLoadedListener {

    final ENViz viz;

    SessionInfoLoader(ENViz viz) {
        this.viz = viz;
    }

    @Override
    public final void handleEvent(SessionLoadedEvent evnt) {
        // Restore the saved ENViz session information from our app file.

        CySession ses = evnt.getLoadedSession();
        Map fileListMap = ses.getAppFileListMap();
        List<File> filesList = (List<File>) fileListMap.get(MessageDialogs.getEnvizClassName());
        if (filesList == null || filesList.isEmpty()) {
            return;
        }
        // Only the first attached file is read; any others are ignored.
        File sessionDataFile = filesList.get(0);
        try {
            VisualizationStyles.defaultInstance.loadRanges(sessionDataFile.getAbsolutePath());
        } catch (Exception e) {
            MessageDialogs.showStatus("We couldn't read the ENViz session information! Details: " + e.getMessage());
        }
    }

}
