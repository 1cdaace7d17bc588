package org.cytoscape.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Cytoscape 3 model API: table look-ups over a network.
public final class CyTableUtil {
    private CyTableUtil() {
    }

    /** The nodes whose boolean column holds the given state. */
    public static List<CyNode> getNodesInState(CyNetwork net, String columnName, boolean state) {
        List<CyNode> nodes = new ArrayList<>();
        for (CyNode node : net.getNodeList()) {
            Boolean value = net.getRow(node).get(columnName, Boolean.class);
            if (value != null && value == state)
                nodes.add(node);
        }
        return nodes;
    }
}
