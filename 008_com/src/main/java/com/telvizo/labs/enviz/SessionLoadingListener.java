/*
 * Before a session loads, sets the restoring flag so new views are not rebuilt during the load.
 * Then empties the data manager and resets the visualization styles, so the ranges read from the
 * session replace them.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import org.cytoscape.session.events.SessionAboutToBeLoadedEvent;
import org.cytoscape.session.events.SessionAboutToBeLoadedListener;

class SessionLoadingListener implements SessionAboutToBeLoadedListener {

    final ENViz viz;

    SessionLoadingListener(ENViz viz) {
        this.viz = viz;
    }

    @Override
    public final void handleEvent(SessionAboutToBeLoadedEvent e) {
        System.err.println("SESSION ABOUT TO BE LOADED!");
        ENViz.setRestoringSession(viz,true);

        DataManager.INSTANCE.clear();
        
        VisualizationStyles.defaultInstance.reset();
    }
}
