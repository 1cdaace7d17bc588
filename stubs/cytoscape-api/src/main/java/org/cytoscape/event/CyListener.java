// Stand-in for the Cytoscape 3 event API: marks a listener the desktop hands its events to.
package org.cytoscape.event;

public interface CyListener {
}
