// Stand-in for the Cytoscape 3 property API: a named set of settings.
package org.cytoscape.property;

public interface CyProperty<P> {
    P getProperties();
}
