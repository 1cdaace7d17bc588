/*
 * Cytoscape listener that runs after a session save: it does nothing when ENViz.getSessionFile
 * returns null, and a failed delete is only reported to standard error, never thrown.
 */
package com.telvizo.labs.enviz;

import org.cytoscape.session.events.SessionSavedEvent;
import org.cytoscape.session.events.SessionSavedListener;

// deletes the session attribute temp file once the session has been saved
class SessionSavedHandler implements SessionSavedListener
{
    final ENViz app;

    SessionSavedHandler(ENViz app)
    {
		this.app = app;
    }

    @Override
    public final void handleEvent(SessionSavedEvent e)
    {
    	if (ENViz.getSessionFile(app) == null)
    		return;
    		
    	boolean deleted = ENViz.getSessionFile(app).delete();
    	if (!deleted)
    		System.err.println("We couldn't delete the session attribute temp file ' " + ENViz.getSessionFile(app).getAbsolutePath() + "'!");
    }
}
