// Stand-in for the Cytoscape 3 model API: anything with a session-unique id.
package org.cytoscape.model;

public interface CyIdentifiable {
    String SUID = "SUID";

    Long getSUID();
}
