/*
 * Cytoscape listener for a cancelled session save. It only logs to standard error, printing the
 * exception's message, or "manual cancel" when the event carries no exception.
 */
package com.telvizo.labs.enviz;

import org.cytoscape.session.events.SessionSaveCancelledEvent;
import org.cytoscape.session.events.SessionSaveCancelledListener;

class SaveCancelledHandler implements SessionSaveCancelledListener
{
    final ENViz app;

	SaveCancelledHandler(ENViz app)
    {
		this.app = app;
    }

    @Override
    public final void handleEvent(SessionSaveCancelledEvent e)
    {
    	Exception ex = e.getException();
			
    	System.err.print("SESSION SAVE CANCELLED EVENT, exception was: ");
    	if (ex == null)
    		System.err.println("manual cancel");
    	else
    		System.err.println(ex.getMessage());
    }
}
