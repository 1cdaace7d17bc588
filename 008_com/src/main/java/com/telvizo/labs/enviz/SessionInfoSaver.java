/*
 * Before a session is saved, writes the visualization styles' ranges to a new temporary JSON file
 * and attaches it to the session under the ENViz class-name key, where the session-loaded
 * listeners look for it. The file is kept on the ENViz instance through its static session-file
 * accessors, so the close message can name it.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.CompressionType;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cytoscape.session.events.SessionAboutToBeSavedEvent;
import org.cytoscape.session.events.SessionAboutToBeSavedListener;

class SessionInfoSaver implements SessionAboutToBeSavedListener {

    final ENViz viz;

    SessionInfoSaver(ENViz viz) {
        this.viz = viz;
    }

    @Override
    public final void handleEvent(SessionAboutToBeSavedEvent evnt) {
        // Saves any properties associated with this app
        System.err.println("SessionAboutToBeSaved, SaveAppStateListener");

        // Cleared first so that, when there are no ranges, the stored file no longer points at one
        // from an earlier save.
        ENViz.setSessionFile(viz,null);
	BufferedWriter sesWriter = null;
        // With no ranges, nothing is written and no app file is attached to the session.
        if (VisualizationStyles.defaultInstance.isEmpty()) {
            return;
        }
        System.err.println("Beginning Save App Data for Session...");

        
        try {

            ENViz.setSessionFile(viz,FileUtils.createTempJsonFile("enviz-session-info-"));

            sesWriter = FileUtils.openWriter(ENViz.getSessionFile(viz).getAbsolutePath(), false, CompressionType.NO_COMPRESSION);

            // Just save the color ranges instead
            VisualizationStyles.defaultInstance.writeRanges(sesWriter);

            List<File> sesFileList = new ArrayList<File>(1);
            sesFileList.add(ENViz.getSessionFile(viz));

            // Reached only after the ranges are written; an exception before this line shows an
            // error and leaves the session without an ENViz app file.
            evnt.addAppFiles(MessageDialogs.getEnvizClassName(), sesFileList);

        } catch (Exception e) {
            MessageDialogs.showError("We couldn't write the ENViz session information! Details: " + e.getMessage());
        } finally {
            if (sesWriter != null) {
                FileUtils.closeQuietly(sesWriter,
                               "We couldn't close the session file in '" + ENViz.getSessionFile(viz).getAbsolutePath() + "'.");
            }
        }
    }
}
