package org.cytoscape.model.events;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 model API: told of cells written in a table.
public interface RowsSetListener extends CyListener {
    void handleEvent(RowsSetEvent e);
}
