package org.cytoscape.work;

import java.util.Map;

// Stand-in for the Cytoscape 3 work API: sets a context object's settings by name.
public interface TunableSetter {
    void applyTunables(Object objectWithTunables, Map<String, Object> tunableValues);
}
