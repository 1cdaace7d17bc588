/*
 * Clears the session-restoring flag when a session load is cancelled, so the view rebuild listener
 * stops skipping new views. Then logs the event's exception message, or "manual cancel" when there
 * is none.
 */
package com.telvizo.labs.enviz;

import org.cytoscape.session.events.SessionLoadCancelledEvent;
import org.cytoscape.session.events.SessionLoadCancelledListener;

class SessionLoadCancelledHandler implements SessionLoadCancelledListener {

    final ENViz viz;

    SessionLoadCancelledHandler(ENViz viz) {
        this.viz = viz;
    }

    @Override
    public final void handleEvent(SessionLoadCancelledEvent e) {
        ENViz.setRestoringSession(viz,false);
        Exception ex = e.getException();
        System.err.print("SESSION LOAD CANCELLED EVENT, exception was: ");
        if (ex == null) {
            System.err.println("manual cancel");
        } else {
            System.err.println(ex.getMessage());
        }
    }

}
