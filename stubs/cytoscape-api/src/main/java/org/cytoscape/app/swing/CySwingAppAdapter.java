package org.cytoscape.app.swing;

import org.cytoscape.app.CyAppAdapter;
import org.cytoscape.application.swing.CySwingApplication;

// Stand-in for the Cytoscape 3 app API: the desktop's services with its Swing window.
public interface CySwingAppAdapter extends CyAppAdapter {
    CySwingApplication getCySwingApplication();
}
