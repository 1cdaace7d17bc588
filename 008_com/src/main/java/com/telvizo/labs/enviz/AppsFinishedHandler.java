/*
 * Cytoscape listener that, once all apps have finished starting, passes its stored app instance to
 * ENViz.onAppsFinishedStarting.
 */
package com.telvizo.labs.enviz;

import org.cytoscape.app.event.AppsFinishedStartingEvent;
import org.cytoscape.app.event.AppsFinishedStartingListener;

class AppsFinishedHandler implements AppsFinishedStartingListener
{
    final ENViz app;

    AppsFinishedHandler(ENViz app)
    {
		this.app = app;
    }

    @Override
    public final void handleEvent(AppsFinishedStartingEvent event) 
    {
    	ENViz.onAppsFinishedStarting(app);
    }
}
